package d2r.icr.lib;

/**
 * One anchor point. cD2RICR always reads and builds these in sets of four.
 */
public class Anchor {
	public int anchorX;	/* anchor 영역의 x축 */
	public int anchorY; /* anchor 영역애 y축 */
	
	
	
}
