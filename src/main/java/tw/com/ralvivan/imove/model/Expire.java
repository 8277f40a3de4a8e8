/*
 * Carries one boolean flag, which is false until setExpire is called.
 */
package tw.com.ralvivan.imove.model;

public class Expire extends Basic{
    private boolean isExpire;

    public boolean isExpire() {
        return isExpire;
    }

    public void setExpire(boolean isExpire) {
        this.isExpire = isExpire;
    }
}
