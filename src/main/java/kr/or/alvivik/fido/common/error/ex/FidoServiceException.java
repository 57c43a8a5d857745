/*
 * Checked exception that carries only a message, with no cause.
 */
package kr.or.alvivik.fido.common.error.ex;

public class FidoServiceException extends Exception
{
    public FidoServiceException(String message)
    {
        super(message);
    }
}
