package com.cylara.mobiaudit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;

/**
 * The survey screen: the survey's name and a button that finishes it.
 */
public class SurveyActivity extends AppCompatActivity {
    public static final String EXTRA_SURVEY_NAME = "surveyName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(getIntent().getStringExtra(EXTRA_SURVEY_NAME));
        layout.addView(name);
        Button finish = new Button(this);
        finish.setText(R.string.survey_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(finish);
        setContentView(layout);
    }
}
