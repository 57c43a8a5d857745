/*
 * Loads a native library and turns an int pixel array into a downsized byte buffer in two native
 * steps. The first step returns an engine handle and writes the output length into a one-element
 * array. The second fills a byte array of that length.
 */
package d2r.downsizing.lib;

public class cD2RDownSizing {		
	static {
		try{
			System.loadLibrary("AndroidLibForD2RDownSizing");
            
        }catch (SecurityException e) {
            throw e;
        }catch (UnsatisfiedLinkError e) {
            throw e;
        }catch (NullPointerException e) {
            throw e;
        }
	}
	
	private native static long     JNIgetDownSizingSize(byte[] filedata, int image_size, int[] width);
	private native static int      JNIgetDownSizingBuffer(long enginePTR, byte[] binary);
	private static native long JNIgetDownSizingSizeData(int width, int height, int userdata[], int scale_factor,  int[] exsize);
	
	public static byte[] getDownSizedData(int width, int height, int userdata[], int scale_factor)
	{		
		int[] exSize = new int[1];

		try {	
			long engine = JNIgetDownSizingSizeData(width, height, userdata, scale_factor, exSize);
			// A zero handle means the native side produced nothing, so null is returned before any
			// buffer is allocated.
			if(engine == 0){
				return null;
			}
			
			byte[] binary = new byte[exSize[0]];
			int progress = JNIgetDownSizingBuffer(engine, binary);
			
			// A zero or negative fill result yields null rather than a partly filled buffer.
			if(progress <= 0){
				return null;
			}
			
			return binary;
		} catch (Throwable e) {
			throw e;
		} 
	}
	
}
