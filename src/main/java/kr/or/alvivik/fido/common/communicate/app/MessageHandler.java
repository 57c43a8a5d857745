package kr.or.alvivik.fido.common.communicate.app;

import android.os.Message;

/**
 * LinkApp으로부터 받은 데이터 처리를 위한 Callback
 * <br><br>
 *
 */
public interface MessageHandler {
    /**
     * LinkApp으로부터 받은 데이터를 기반으로 처리 방법을 handle 한다.
     *
     * @param msg LinkApp을 통해 받은 데이터 정보를 Message의 일부(data)로 포함하고 있는 객체
     */
    boolean handleMessage(Message msg);
}
