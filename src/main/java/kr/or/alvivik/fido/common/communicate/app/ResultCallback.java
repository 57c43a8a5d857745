package kr.or.alvivik.fido.common.communicate.app;

import android.os.Bundle;

/**
 * LinkApp으로부터 데이터가 도착하는 경우 발생하는 이벤트 onResult <br>
 *
 */
public interface ResultCallback {
    /**
     * LinkApp로부터 받은 데이터를 반환한다.
     */
    void onResult(int requestId, Bundle data);

    /**
     * 외부 프로세스간 통신에서 발생한 이벤트를 반환한다.
     * - LinkApp과 연결될 수 없는 경우 <br>
     * - LinkApp과의 통신 중 에러가 발생한 경우 <br>
     */
    void onError(Throwable throwable);

}
