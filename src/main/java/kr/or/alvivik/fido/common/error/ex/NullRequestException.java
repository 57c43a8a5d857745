package kr.or.alvivik.fido.common.error.ex;

/**
 * Null 형태의 데이터 전송을 막기 위한 오류 반환
 *
 */
public class NullRequestException extends Exception
{
    /**
     * Thrown by MessageSender.request when the request provider is null.
     */
    public NullRequestException(String message)
    {
        super(message);
    }
}
