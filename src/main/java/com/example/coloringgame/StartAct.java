package com.example.coloringgame;

import android.os.Bundle;
import android.widget.TextView;

import actbase.ResultCallback;

import com.common.common.act.v2.template.SoftFinishTemplate;
import com.pdragon.common.managers.DBTClient;
import com.pdragon.common.managers.GDPRManager;

/**
 * The start page: shows the app's name, asks for consent where it is needed, then goes to the
 * game page.
 */
public class StartAct extends SoftFinishTemplate {

    @Override
    public Object onCreate(Bundle savedInstanceState, ResultCallback<Object> callback) {
        Object result = callback.call();
        TextView view = new TextView(getActivity());
        view.setText(R.string.start_page);
        setContentView(view);
        DBTClient.getManager(GDPRManager.class).showGDPRInLuncher(getActivity(), (code, msg) -> switchToGame());
        return result;
    }
}
