/*
 * Listens to accelerometer, orientation and magnetic field events and turns them into
 * PooledRenderState messages for the renderer. Accelerometer readings feed a low-pass gravity
 * estimate and a shake detector that posts acquire(30). While renderer.running, the same readings,
 * rotated for the display, are also posted through acquire(31). Magnetic readings are low-pass
 * filtered. After any event, once both sensors have reported and renderer.useMagnetometer is set,
 * gravity and field are combined into a rotation matrix, whose remapped form and angles in degrees
 * are posted through acquire(40).
 */
package com.mironia.Z3DLib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public final class SensorFusion implements SensorEventListener
{
    /**
     * A zero timestamp means that sensor has not reported yet, and the fusion block waits until
     * both lastAccelTime and lastMagneticTime are nonzero.
     */
    private long lastAccelTime = 0;
    private long lastMagneticTime = 0;
    private long lastShakeTime = 0;
    private float[] gravity = new float[3];
    private float[] magneticField = new float[3];
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float accelLowPass = 0.1f;
    private float magLowPass = 0.5f;
    private float shakeThreshold = 0.5f;
    private long minShakeIntervalNanos = 1000000000;
    private int displayRotation = 0;
    private Vec3 previousShake = new Vec3();
    private Vec3 currentShake = new Vec3();
    private boolean shakeInProgress = false;
    private boolean released = false;
    private int unreliableCount = 0;
    private int eventCount = 0;

    private SceneRenderer renderer;

    protected SensorFusion(SceneRenderer renderer)
    {
        this.renderer = renderer;
    }

    /**
     * Lowers the shake threshold from 0.5 to 0.3, so shakes trigger more easily, and halves
     * magLowPass, so the field estimate follows new readings more slowly.
     */
    protected final void applyAggressiveTuning()
    {
        shakeThreshold = 0.30F;
        minShakeIntervalNanos = 1000000000;
        accelLowPass = 0.1F;
        magLowPass = 0.25F;
    }

    protected final void setDisplayRotation(int rotation)
    {
        this.displayRotation = rotation;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (released) {
            return;
        }
        if (event.accuracy == 0) {
            unreliableCount += 1;
        }
        eventCount += 1;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER)
        {
            long eventTime = event.timestamp;
            float ax = event.values[0];
            float ay = event.values[1];
            float az = event.values[2];
            // The first reading seeds gravity directly. Seeding lastShakeTime here also means no
            // shake can complete during the first minShakeIntervalNanos, which is one second by
            // default.
            if (lastAccelTime == 0L)
            {
                gravity[0] = ax;
                gravity[1] = ay;
                gravity[2] = az;
                lastAccelTime = eventTime;
                lastShakeTime = eventTime;
            }
            else
            {
                // Integer division to milliseconds: a reading under 1 ms after the last processed
                // one is skipped entirely, including the gravity update, so the gap keeps growing
                // until it reaches 1 ms.
                long dtMillis = (eventTime - lastAccelTime) / 1000000L;
                if (dtMillis > 0L)
                {
                    // The three signed deltas are summed before abs, then divided by elapsed
                    // milliseconds. Example: deltas (3,0,0) over 5 ms give 0.6, above the default
                    // threshold of 0.5.
                    float linearAccel = Math.abs(ax - gravity[0] + ay - gravity[1] + az - gravity[2]) / (float)dtMillis;
                    if ((linearAccel > shakeThreshold) && (eventTime >= lastShakeTime + minShakeIntervalNanos))
                    {
                        // A shake needs two qualifying readings. The first records a direction; a
                        // later one pointing the opposite way (negative dot product) completes the
                        // shake, posts acquire(30) with the speed and restarts the interval timer.
                        if (!shakeInProgress)
                        {
                            previousShake.set(ax - gravity[0], ay - gravity[1], -gravity[2]).normalize();
                            shakeInProgress = true;
                        }
                        else
                        {
                            currentShake.set(ax - gravity[0], ay - gravity[1], -gravity[2]).normalize();
                            float dotProduct = currentShake.dot(previousShake);
                            // Without a reversal, the stored direction is blended halfway toward
                            // the new one and renormalized.
                            previousShake.add(currentShake.scale(0.5f)).normalize();
                            // a reversal of direction completes a shake
                            if (dotProduct < 0.0F)
                            {
                                if (renderer.running)
                                {
                                    PooledRenderState.acquire(30).setSpeed(linearAccel);
                                }
                                shakeInProgress = false;
                                lastShakeTime = eventTime;
                            }
                        }
                    }
                    // low-pass filter to track gravity
                    float lp = accelLowPass;
                    float oneMinusLp = 1.0F - lp;
                    // Example with lp 0.1: gravity 9.0 and a reading of 10.0 give 9.0*0.9 +
                    // 10.0*0.1 = 9.1.
                    gravity[0] = gravity[0] * oneMinusLp + ax * lp;
                    gravity[1] = gravity[1] * oneMinusLp + ay * lp;
                    gravity[2] = gravity[2] * oneMinusLp + az * lp;
                    lastAccelTime = eventTime;
                }
            }
            if (renderer.running)
            {
                PooledRenderState state = PooledRenderState.acquire(31);
                // Axes are swapped and negated to match the screen rotation; for example,
                // ROTATION_90 posts (-ay, ax, az).
                switch (displayRotation)
                {
                    case Surface.ROTATION_90:
                        state.setParams(-ay, ax, az);
                        break;
                    case Surface.ROTATION_180:
                        state.setParams(-ax, -ay, az);
                        break;
                    case Surface.ROTATION_270:
                        state.setParams(ay, -ax, az);
                        break;
                    default:
                        state.setParams(ax, ay, az);
                        break;
                }
            }
        }
        else if (type == Sensor.TYPE_ORIENTATION)
        {
            float rotX = event.values[0];
            float rotY = event.values[1];
            float rotZ = event.values[2];
            PooledRenderState.acquire(40).setParams3(rotX, rotY, rotZ);
        }
        else if (type == Sensor.TYPE_MAGNETIC_FIELD)
        {
            float lp = magLowPass;
            float oneMinusLp = 1.0F - lp;
            // The field starts at zero, so early values are damped: with lp 0.5, a steady reading
            // of 40 gives 20, then 30, then 35.
            magneticField[0] = magneticField[0] * oneMinusLp + lp * event.values[0];
            magneticField[1] = magneticField[1] * oneMinusLp + lp * event.values[1];
            magneticField[2] = magneticField[2] * oneMinusLp + lp * event.values[2];
            lastMagneticTime = event.timestamp;
        }
        // Runs after an event of any type once both sensors have reported, so orientation events
        // also reach it.
        if ((lastAccelTime > 0L) && (lastMagneticTime > 0L) && (renderer.useMagnetometer))
        {
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magneticField);
            PooledRenderState state = PooledRenderState.acquire(40);
            switch (displayRotation)
            {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix, 2, 129, remappedMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix, 129, 130, remappedMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix, 130, 1, remappedMatrix);
                    break;
                default:
                    SensorManager.remapCoordinateSystem(rotationMatrix, 1, 2, remappedMatrix);
                    break;
            }
            SensorManager.getOrientation(remappedMatrix, orientation);
            state.setTransform(remappedMatrix);
            // getOrientation yields radians, and 57.29578 is 180/pi, converting each angle to
            // degrees.
            state.setParams3(57.29578F * orientation[0], 57.29578F * orientation[1], 57.29578F * orientation[2]);
        }
    }
}
