package com.obrarix.gr.connect;

import android.os.Parcel;

import com.obrarix.gr.grlib.Ghost;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests run the app as its host starts it: Robolectric builds ConnectApplication from the
 * manifest, and AndroidHost runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final AndroidHost host = new AndroidHost();

    /** A ghost as the engine hands it on in its broadcasts. */
    protected static Ghost ghost(int id, int level, float speed, float heading) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(id);
        parcel.writeInt(level);
        parcel.writeFloat(speed);
        parcel.writeFloat(heading);
        parcel.writeDouble(0);
        parcel.writeDouble(0);
        parcel.setDataPosition(0);
        Ghost ghost = Ghost.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return ghost;
    }

    @After
    public void endProcess() {
        AndroidHost.resetProcess();
    }
}
