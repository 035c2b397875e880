package com.prilara.mobiporc;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The only activity: a NavHostFragment on the navigation graph. At start it loads the stored
 * user; on the first start, when there is none, it asks once for the user code, stored with
 * last_dbts "0" so that the first synchro brings everything.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DatabaseHandler myDb = new DatabaseHandler(this, MobiPorc.dbVersion);
        MobiPorc.Companion.setMUser(myDb.getUser());
        if (MobiPorc.Companion.getMUser() == null) {
            EditText code = new EditText(this);
            code.setHint("Code utilisateur");
            new AlertDialog.Builder(this)
                    .setTitle("Première connexion")
                    .setView(code)
                    .setCancelable(false)
                    .setPositiveButton("Valider", (dialog, which) -> {
                        String userCode = code.getText().toString().trim();
                        myDb.updateUser("", userCode, "", "0", "", "");
                        MobiPorc.Companion.setMUser(myDb.checkIfUserIsLogged(userCode));
                    })
                    .show();
        }
    }
}
