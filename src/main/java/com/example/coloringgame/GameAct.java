/*
 * Shows the game page as a single TextView. It runs the callback first, before building the view,
 * and returns the callback's result unchanged.
 */
package com.example.coloringgame;

import android.os.Bundle;
import android.widget.TextView;

import actbase.ResultCallback;

import com.common.common.act.v2.template.PreInitTemplate;

/**
 * The game page.
 */
public class GameAct extends PreInitTemplate {

    @Override
    public Object onCreate(Bundle savedInstanceState, ResultCallback<Object> callback) {
        Object result = callback.call();
        TextView view = new TextView(getActivity());
        view.setText(R.string.game_page);
        setContentView(view);
        return result;
    }
}
