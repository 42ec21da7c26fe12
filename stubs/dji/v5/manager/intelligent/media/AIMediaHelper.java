/* Stand-in for the drone SDK's AI media helper: a target's box in the pixels of a canvas. */
package dji.v5.manager.intelligent.media;

import android.graphics.Canvas;
import android.graphics.RectF;

import dji.sdk.keyvalue.value.common.DoubleRect;
import dji.v5.manager.intelligent.AutoSensingTarget;

public class AIMediaHelper {
    private static final float SCALE = 10000f;

    public static RectF getTargetRect(AutoSensingTarget target, Canvas canvas) {
        DoubleRect r = target.getRect();
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        return new RectF((float) r.getX() / SCALE * w, (float) r.getY() / SCALE * h,
                (float) (r.getX() + r.getWidth()) / SCALE * w, (float) (r.getY() + r.getHeight()) / SCALE * h);
    }
}
