package kr.or.alvivik.fido.common;

/**
 * Common Component
 * 
 *
 */
public class FidoComponent {
}
