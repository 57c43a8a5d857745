package kr.or.alvivik.fido.common.error.ex;

/**
 * Context 객체가 없는 경우 발생, LinkAppChecker를 사용 및 생성하려면 Context 객체가 필요하며, <br>
 * Context가 없는 LinkAppChecker state는 중대한 오류로써 확인 작업은 무용하므로, 해당 오류를 반환한다.
 *
 */
public class ContextMissingException extends Exception {

    /**
     * Checked exception thrown by LinkAppChecker when it was built with a null context.
     */
    public ContextMissingException(String message) {
        super(message);
    }
}
