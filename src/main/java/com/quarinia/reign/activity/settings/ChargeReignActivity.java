/*
 * Shows the charging screen. Its next button opens UserCreationActivity and finishes this
 * activity, so pressing back from user creation does not return here.
 */
package com.quarinia.reign.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.activities.UserCreationActivity;

public class ChargeReignActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_charge);

        Button next = (Button) findViewById(R.id.charge_next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChargeReignActivity.this, UserCreationActivity.class);
                startActivity(i);
                // Finishing right after startActivity removes this screen from the back stack.
                finish();
            }
        });
    }
}
