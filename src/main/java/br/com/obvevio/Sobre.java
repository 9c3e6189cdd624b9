/*
 * A title-less screen that shows the layout chosen by layout() and closes on its back button.
 */
package br.com.obvevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class Sobre extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout());

        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Overridable, since onCreate passes its result to setContentView; Anuncie overrides it to
     * show its own layout.
     */
    int layout() {
        return R.layout.sobre;
    }
}
