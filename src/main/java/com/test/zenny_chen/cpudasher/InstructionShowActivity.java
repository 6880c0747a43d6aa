/*
 * Shows the cycle report for one instruction. onCreate sets the title from the name extra and adds
 * a bare TextView to the layout. Each time the window gains focus, the view is sized to the layout
 * and filled with the text that the native calcInstCycles returns for the index extra.
 */
package com.test.zenny_chen.cpudasher;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class InstructionShowActivity extends AppCompatActivity {

    private TextView mTextView;
    private ConstraintLayout mMainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_main);

        final Intent intent = getIntent();
        final String instName = intent.getStringExtra("com.test.zenny_chen.cpudasher.inst_name");
        setTitle(instName);

        mMainLayout = findViewById(R.id.mainLayout);
        mTextView = new TextView(this);
        mMainLayout.addView(mTextView);

        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTextView.getLayoutParams();
        layoutParams.setMargins(10, 10, 10, 10);
        mTextView.setLayoutParams(layoutParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!hasFocus)
            return;

        // The layout's width and height are known once the window has focus; shrinking by 40 and
        // offsetting by 20 leaves a 20-pixel border on every side, so a 1080-wide layout gives a
        // 1040-wide view at x=20.
        mTextView.setWidth(mMainLayout.getWidth() - 40);
        mTextView.setHeight(mMainLayout.getHeight() - 40);
        mTextView.setX(20f);
        mTextView.setY(20f);

        final Intent intent = getIntent();
        // The index extra must be a decimal string, as GPISAActivity sends it; calcInstCycles runs
        // again on every focus gain, not just the first.
        final int index = Integer.valueOf(intent.getStringExtra("com.test.zenny_chen.cpudasher.index"));
        final String textContent = calcInstCycles(index);

        mTextView.setText(textContent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Pop back to the top level activity
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private native String calcInstCycles(int index);
}
