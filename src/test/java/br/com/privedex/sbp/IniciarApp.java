package br.com.privedex.sbp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servico.ServicoSbp;

/**
 * O inicio do app como o Android o faz: a atividade do lancador, tirada do manifesto, sob o Robolectric,
 * contra o servico substituto de stubs/ carregado com stubs/dados.json. Nao e um teste da suite:
 * roda com mvn -q test -Dtest=IniciarApp (ver README) e mostra que telas abriram.
 */
public class IniciarApp extends BaseTeste {

    @Test
    public void iniciar() throws Exception {
        ServicoSbp servico = new ServicoSbp("stubs/dados.json");
        servico.iniciar();
        try {
            Intent lancador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            TelaInicial inicial = Robolectric.buildActivity(TelaInicial.class, lancador).setup().get();
            System.out.println("Aberta: " + lancador.getComponent().getShortClassName() + " ["
                    + ((TextView) inicial.findViewById(R.id.txtVersao)).getText() + "]");
            esperar(() -> shadowOf(inicial).peekNextStartedActivity() != null);
            System.out.println("Depois: " + abriu(inicial) + " (pgtoAtrasado = \"" + TelaInicial.pgtoAtrasado + "\")");
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        } finally {
            servico.parar();
        }
    }
}
