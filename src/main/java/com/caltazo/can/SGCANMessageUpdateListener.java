/*
 * Listener whose onUpdate ignores every command it receives.
 */
package com.caltazo.can;

public class SGCANMessageUpdateListener implements CANMessageUpdateListener{

    private static int Message = 0;

    public SGCANMessageUpdateListener() {}

    @Override
    public void onUpdate(CANCommand cmd)
    {
    }
}
