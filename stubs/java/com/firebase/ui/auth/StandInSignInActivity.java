// Stand-in for FirebaseUI's sign-in screen: a name and an e-mail address, and a button that signs
// that user in to the Firebase Auth stand-in and returns RESULT_OK. Back returns RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.UUID;

public class StandInSignInActivity extends Activity {
    EditText name;
    EditText email;
    Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getIntent().getIntExtra("logo", 0));
        layout.addView(logo);
        name = new EditText(this);
        name.setHint("Name");
        layout.addView(name);
        email = new EditText(this);
        email.setHint("E-mail");
        layout.addView(email);
        signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (address.isEmpty()) {
                    email.setError("Enter an e-mail address");
                    return;
                }
                // This stub derives the uid from the lowercased address, so one address always
                // gets the same uid, whereas Firebase Auth assigns uids on its server.
                String uid = UUID.nameUUIDFromBytes(address.toLowerCase().getBytes()).toString();
                FirebaseAuth.getInstance().signIn(
                        new FirebaseUser(uid, name.getText().toString(), null, false));
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }
}
