/*
 * Declares a generic saveDataIfViewIsDead(T) and a boolean isViewAlive() for implementers.
 */
package tap.gocollect.AuthFlow;

public interface ViewAvailabilityCallback {
    <T> void saveDataIfViewIsDead(T items);

    boolean isViewAlive();

}
