/*
 * Callback that receives one caught message of type T.
 */
package tap.gocollect.Helpers.sms_catcher;

public interface OnSmsCatchListener<T> {
    void onSmsCatch(T message);
}
