/*
 * Callback that receives a BabyEvent together with a float scale factor.
 */
package ru.meldaria.android.app.motion;

import ru.meldaria.model.BabyEvent;

public interface ScaleListener {

    void onScale(BabyEvent babyEvent, float scaleFactor);
}
