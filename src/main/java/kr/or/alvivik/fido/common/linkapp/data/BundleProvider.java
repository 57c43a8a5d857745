package kr.or.alvivik.fido.common.linkapp.data;

import android.os.Bundle;

/**
 * BundleKey에 따라 데이터를 전송하려면, 데이터와 BundleKey를 포함한 Bundle을 생성해야 한다. <br>
 * Bundle 생성하는 기능을 하나의 component로 제한함으로서, 애플리케이션간 데이터 전송이 일관성있게 되도록 유도한다.
 *
 * LinkApp간 전송되는 데이터(Application data)를 포함하는 Bundle을 생성하는 클래스
 * <br><br>
 */
public interface BundleProvider {
    /**
     * MessageSender.request merges the returned bundle into the extras of the service intent.
     */
    public Bundle getBundle();
}
