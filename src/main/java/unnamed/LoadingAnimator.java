/*
 * Drives the frames from one main-looper Handler: the constructor posts the first step and each
 * showFrame posts the next, so every listener call and image change runs on the main thread. index
 * is the only state that moves, and it always names the next frame to show.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Frame animation on an ImageView. It starts when created, shows each frame for the given
 * milliseconds and, unless it repeats, ends after the last frame.
 */
public class LoadingAnimator {

    public interface Listener {
        void onStart();

        void onEnd();

        void onRepeat();
    }

    private final ImageView imageView;
    private final int[] frames;
    private final int frameMillis;
    private final boolean repeat;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int index = 0;

    public LoadingAnimator(ImageView imageView, int[] frames, int frameMillis, boolean repeat) {
        this.imageView = imageView;
        this.frames = frames;
        this.frameMillis = frameMillis;
        this.repeat = repeat;
        // Posted, so a listener set right after construction still hears onStart.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
                showFrame();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showFrame() {
        // Example with three frames: the calls show 0, 1 and 2, and the fourth finds index 3; it
        // then ends, or with repeat goes back to 0 and calls onRepeat before showing frame 0.
        if (index >= frames.length) {
            // An empty array ends at once even when repeating, since frames[0] would not exist.
            if (!repeat || frames.length == 0) {
                if (listener != null) {
                    listener.onEnd();
                }
                return;
            }
            index = 0;
            if (listener != null) {
                listener.onRepeat();
            }
        }
        imageView.setImageResource(frames[index++]);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFrame();
            }
        }, frameMillis);
    }
}
