/*
 * A static hub of single-listener callbacks that lets one part of the app notify another without
 * holding a reference to it. Each slot pairs a registering method with a trigger method.
 * Registering replaces whatever listener was stored before. The trigger calls the stored listener,
 * or does nothing if none is set. Triggers run the callback at once on the calling thread and
 * queue nothing, so a trigger fired before registration is lost.
 */
package com.torrerex.hnem.electric.commonInterface;

public class Common {
    /**
     * Unlike the other slots, this field is public, so it can also be set or read directly.
     */
    public static LogCofinger cofinger;
    public static void setCofinger(LogCofinger listener){
        cofinger = listener;
    }
    public static void setgetCofing(){
        if(cofinger != null){
            cofinger.getCofing();
        }
    }
    public interface LogCofinger {
        public void getCofing();
    }

    /**
     * The two setWeiXinCode overloads differ only in their parameters: the one taking a listener
     * registers it, and the one taking a code and an error code fires it.
     */
    static OnWeiXinCode weiXinCode;
    public static void setWeiXinCode(OnWeiXinCode listener){
        weiXinCode = listener;
    }
    public static void setWeiXinCode(String code, int errCode){
        if(weiXinCode != null){
            weiXinCode.getWeiXinCode(code, errCode);
        }
    }
    public interface OnWeiXinCode {
        public void getWeiXinCode(String code, int errCode);
    }
    static OnIndividualer individualer;
    public static void setIndividualer(OnIndividualer listener){
        individualer = listener;
    }
    public static void SetIndividual(String money){
        if(individualer != null){
            individualer.GetIndividual(money);
        }
    }
    public interface OnIndividualer {
        public void GetIndividual(String money);
    }

    static OnIndividualerMoneyer individualerMoneyer;
    public static void setIndividualerMoneyer(OnIndividualerMoneyer listener){
        individualerMoneyer = listener;
    }
    public static void SetIndividualerMoneyer(String money){
        if(individualerMoneyer != null){
            individualerMoneyer.GetindividualerMoneyer(money);
        }
    }
    public interface OnIndividualerMoneyer {
        public void GetindividualerMoneyer(String money);
    }

    static OnCustomMessageer messageer;
    public static void setMessageer(OnCustomMessageer listener){
        messageer = listener;
    }
    public static void setCustomMessage(int code){
        if(messageer != null){
            messageer.getCustomMessage(code);
        }
    }
    public interface OnCustomMessageer {
        public void getCustomMessage(int code);
    }

    static OnAppointmenter onAppointmenter;
    public static void setOnAppointmenter(OnAppointmenter listener){
        onAppointmenter = listener;
    }
    public static void setAppointment(){
        if(onAppointmenter != null){
            onAppointmenter.getAppointment();
        }
    }
    public interface OnAppointmenter {
        public void getAppointment();
    }

    /**
     * BaseFragment fires this slot with code 1 when it receives custom message 109.
     */
    static OnOrderer onOrderer;
    public static void setOnOrderer(OnOrderer listener){
        onOrderer = listener;
    }
    public static void setOrder(int code){
        if(onOrderer != null){
            onOrderer.getOrder(code);
        }
    }
    public interface OnOrderer {
        public void getOrder(int code);
    }

    /**
     * The field has the same name as its interface type, and in the methods below the bare name
     * reads as this field. The same holds for showCancelDialog.
     */
    static showLoginPage showLoginPage;

    public static void setShowLoginPage(showLoginPage listener) {
        showLoginPage = listener;
    }

    public static void setShowLoginPage() {
        if (showLoginPage != null) {
            showLoginPage.show();
        }
    }

    public interface showLoginPage {
        public void show();
    }

    static showCancelDialog showCancelDialog;

    public static void setShowCancelDialog(showCancelDialog listener) {
        showCancelDialog = listener;
    }

    public static void setShowCancelDialog() {
        if (showCancelDialog != null) {
            showCancelDialog.notifyOfShow();
        }
    }

    public interface showCancelDialog {
        public void notifyOfShow();
    }
}
