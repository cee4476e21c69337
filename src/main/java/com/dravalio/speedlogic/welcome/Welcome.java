package com.dravalio.speedlogic.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

/**
 * Shown by Main on the first run. Its button clears the flag, so Main stays from then on.
 */
public class Welcome extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        findViewById(R.id.btnContinue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Preferences.putBool(Preferences.SHOW_WELCOME_SCREEN, false);
        startActivity(new Intent(this, Main.class));
        finish();
    }
}
