package actbase;

import android.view.View;

/**
 * What a page asks of the Activity that hosts it.
 */
public interface StateListener {
    void setContentLayout(int layoutResId);

    void setContentView(View view);

    void switchToGame();
}
