/*
 * Shows the presentation screen and, when its close button is tapped, decides where to go. On a
 * first access it stores in shared preferences that access has happened and opens Identificacao.
 * Otherwise it opens Home.
 */
package br.com.privedex.sbp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Apresentacao extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apresentacao);
    }

    /** Chamado quando o usuário toca o botão Fechar(X) */
    public void BtnFechar(View v) {
        // Any value other than "N" counts as a first access.
        if(!TelaInicial.primeiro_acesso.equals("N"))
        {
            TelaInicial.primeiro_acesso = "N";

            SharedPreferences.Editor editor = getSharedPreferences(TelaInicial.cookie_apresentacao, Context.MODE_PRIVATE).edit();
            editor.putString("primeiro_acesso", TelaInicial.primeiro_acesso);
            // commit writes synchronously, so the flag is stored before the next screen starts.
            editor.commit();

            startActivity(new Intent(this, Identificacao.class));
            finish();
        }
        else
        {
            startActivity(new Intent(this, Home.class));
            finish();
        }
    }
}
