package kr.or.alvivik.fido.common.communicate.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import kr.or.alvivik.fido.common.error.ex.NullRequestException;
import kr.or.alvivik.fido.common.linkapp.data.BundleProvider;

/**
 * LinkApp과의 통신을 위한 기능을 제공한다.
 *
 */
public class MessageSender {
    private Context context;
    private String targetPackage;

    /**
     * LinkApp과의 데이터 통신을 위한 클래스 MessageSender에 대하여 Context와 target 애플리케이션의 패키지명을 설정한다. <br>
     * MessageSender 객체 생성 시 값들을 검증하지 않는다. 누락된 값이 있을경우 발생하는 예외는 실행시 반환한다.
     *
     * @param context 실행된 Context
     * @param targetPackage target (LinkApp) 애플리케이션의 패키지명
     */
    public MessageSender(Context context, String targetPackage) {
        this.context = context;
        this.targetPackage = targetPackage;
    }

    /**
     * LinkApp과의 통신을 위한 서비스를 초기화한다.
     */
    public void resetService() {
        // MessageService.reset is static, so this affects every MessageSender, not just this one.
        MessageService.reset();
    }

    /**
     * LinkApp과의 데이터 통신을 시작한다.<br>
     * 실행된 Context와 MessageSender에 설정된 target 애플리케이션의 패키지명을 기반으로 애플리케이션간 특정한 서비스 패키지를 식별하여 호출한다.
     *
     * @param applicationRequest BundleKey에 따른 데이터를 포함하는 Bundle을 반환하는 기능으로 LinkApp의 요청 데이터를 의미한다.
     * <br><br>
     *
     * @throws NullRequestException applicationRequest 입력 파라미터 값이 null인 경우 반환한다.
     */
    public void request(BundleProvider applicationRequest) throws NullRequestException {
        // On Android 10 and later, bring the link app to the front first
        try {
            // API 29 is Android 10. Any failure to start the link app is swallowed so the service
            // request below still goes ahead.
            if (Build.VERSION.SDK_INT >= 29) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("lnkApp://lnkAppStart/"));
                // NEW_TASK lets a non-Activity context start the activity. REORDER_TO_FRONT brings
                // an existing instance forward instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }
        }
        catch(Exception e) {
            // SKIP
        }

        // This check runs after the launch step, so the link app may already be in front when a
        // null request throws.
        if (applicationRequest == null) {
            throw new NullRequestException("applicationRequest");
        }

        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("EXTRA_TARGET_PACKAGE", targetPackage);
        // The bundle's extras are merged after the target package, so a bundle key named
        // EXTRA_TARGET_PACKAGE replaces it.
        intent.putExtras(applicationRequest.getBundle());
        context.startService(intent);
    }

    /**
     * LinkApp의 데이터 통신에 따른 이벤트를 콜백받을 수 있도록 ResultCallback 핸들러를 등록한다.<br>
     *
     * LinkApp을 통해 데이터를 수신하는 경우 이벤트를 전달받는다.<br>
     * LinkApp과의 통신 중 문제가 발생했을 경우 이를 onError(Throwable throwable) 를 통해 반환한다.
     *
     * @param resultCallback 핸들러 객체(ResultCallback 인터페이스를 구현한 객체)
     * <br><br>
     *
     * @throws NullRequestException resultCallback 입력 파라미터 값이 null인 경우 반환한다.
     */
    public void registerCallback(ResultCallback resultCallback) throws NullRequestException {
        // Registration is static on MessageService, so one callback serves all senders.
        MessageService.registerCallback(resultCallback);
    }
}
