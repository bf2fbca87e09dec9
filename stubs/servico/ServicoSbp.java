/*
 * Stand-in (stubs/) for the SBP web service, the backup service's own back end, which also drives the
 * customers' backup machines and cannot be had here. It is not that server: it keeps the customers'
 * records in memory, loaded from a JSON data file (stubs/dados.json), and answers each call the app makes
 * (.../wsSBP.asmx/<method> and .../wsPortal.asmx/<method>) from them: deletes delete, inserts insert,
 * searches filter. iniciar() points the app at it through the JVM's http.proxyHost / http.proxyPort,
 * so no URL in the app changes. The payment check (setAtualizaDataAppVOID) answers "Pagamento Atrasado."
 * for every user that no test's own call to marcarPago has marked paid.
 */
package servico;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicoSbp extends NanoHTTPD {

    private static final String[] DIAS = {"DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SAB"};

    private final JSONArray clientes, agendas, falhas, logs, logErros, arquivos, downloads;
    private final List<String> mensagensRecebidas = new ArrayList<>();
    private final Set<String> pagos = new HashSet<>();
    private int ultimoId = 0;

    public ServicoSbp(String arquivoDados) throws IOException, JSONException {
        super("127.0.0.1", 0);
        JSONObject dados = new JSONObject(new String(Files.readAllBytes(Paths.get(arquivoDados)), StandardCharsets.UTF_8));
        clientes = dados.getJSONArray("clientes");
        agendas = dados.getJSONArray("agendas");
        falhas = dados.getJSONArray("falhas");
        logs = dados.getJSONArray("logs");
        logErros = dados.getJSONArray("logErros");
        arquivos = dados.getJSONArray("arquivos");
        downloads = dados.getJSONArray("downloads");
        for (JSONArray tabela : new JSONArray[]{agendas, falhas, logs, logErros})
            for (JSONObject linha : linhas(tabela, null))
                ultimoId = Math.max(ultimoId, linha.getInt("id"));
    }

    /** Sobe o servico em 127.0.0.1 e aponta para ele as conexoes HTTP desta JVM. */
    public void iniciar() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getListeningPort()));
    }

    public void parar() {
        stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Marca o cliente como pago: so a chamada de um teste faz isso. */
    public synchronized void marcarPago(String userId) {
        pagos.add(userId);
    }

    @Override
    public Response serve(IHTTPSession sessao) {
        try {
            if (sessao.getMethod() == Method.POST)
                sessao.parseBody(new HashMap<String, String>());
            Map<String, List<String>> parametros = sessao.getParameters();
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, List<String>> e : parametros.entrySet())
                p.put(e.getKey(), e.getValue().get(0));
            String uri = sessao.getUri();
            String resposta;
            synchronized (this) {
                resposta = responder(uri.substring(uri.lastIndexOf('/') + 1), p);
            }
            if (resposta == null)
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Metodo desconhecido: " + uri);
            return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", resposta);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private String responder(String metodo, Map<String, String> p) throws JSONException {
        String userId = p.containsKey("userId") ? p.get("userId") : "";
        Calendar agora = Calendar.getInstance();
        String hoje = new SimpleDateFormat("dd/MM/yyyy").format(agora.getTime());
        String horaAgora = new SimpleDateFormat("HH:mm").format(agora.getTime());
        JSONArray r = new JSONArray();

        switch (metodo) {
            case "getLoginVOID":
                for (JSONObject c : linhas(clientes, null))
                    if (c.getString("email").equalsIgnoreCase(p.get("email")) && c.getString("senha").equals(p.get("senha")))
                        r.put(new JSONObject().put("id", c.get("id")).put("nome", c.get("nome")).put("email", c.get("email")));
                return r.toString();

            case "setAtualizaDataAppVOID":
                return mensagem(pagos.contains(userId) ? "Data de acesso atualizada." : "Pagamento Atrasado.");

            case "getDadosStatus":
                List<JSONObject> f = linhas(falhas, userId), a = linhas(agendas, userId), l = linhas(logs, userId);
                r.put(new JSONObject().put("tp", "qtdF").put("id", f.size()));
                r.put(new JSONObject().put("tp", "qtdA").put("id", a.size()));
                r.put(new JSONObject().put("tp", "qtdL").put("id", l.size()));
                for (JSONObject o : f) r.put(new JSONObject(o.toString()).put("tp", "cntF"));
                for (JSONObject o : a) r.put(new JSONObject(o.toString()).put("tp", "cntA"));
                for (JSONObject o : l) r.put(new JSONObject(o.toString()).put("tp", "cntL"));
                return r.toString();

            case "setExcluir":
                String tp = String.valueOf(p.get("tp"));
                JSONArray tabela = tp.endsWith("Agenda") ? agendas : tp.endsWith("Falha") ? falhas : tp.endsWith("Logs") ? logs : null;
                if (tabela == null)
                    return mensagem("Tipo desconhecido: " + tp);
                excluir(tabela, userId, tp.startsWith("DelT") ? null : p.get("IDx"));
                return mensagem("Excluído com sucesso.");

            case "setInsereAgendamentoFilaRemoto":
                logs.put(new JSONObject().put("id", String.valueOf(++ultimoId)).put("userId", userId).put("dia", "EXEC_REMOTO")
                        .put("de", p.get("txtDe").replace('|', ' ')).put("para", p.get("txtPara").replace('|', ' '))
                        .put("nome_da_maquina", p.get("nomeDaMaquina")).put("data_inicio", hoje).put("hora_inicio", horaAgora)
                        .put("data_fim", "").put("hora_fim", "").put("arq_novo", "0").put("arq_atualizado", "0"));
                return mensagem("Backup colocado na fila da máquina " + p.get("nomeDaMaquina") + ".");

            case "getInfoDiario":
                // por maquina: {agendados hoje, agendados ate agora, concluidos hoje}
                Map<String, int[]> porMaquina = new LinkedHashMap<>();
                String diaHoje = DIAS[agora.get(Calendar.DAY_OF_WEEK) - 1];
                for (JSONObject ag : linhas(agendas, userId)) {
                    int[] q = porMaquina.computeIfAbsent(ag.getString("nome_da_maquina"), k -> new int[3]);
                    if (ag.getString("dia").contains(diaHoje)) {
                        q[0]++;
                        if (ag.getString("horario").compareTo(horaAgora) <= 0)
                            q[1]++;
                    }
                }
                for (JSONObject lg : linhas(logs, userId)) {
                    int[] q = porMaquina.get(lg.getString("nome_da_maquina"));
                    if (q != null && lg.getString("data_fim").equals(hoje))
                        q[2]++;
                }
                for (Map.Entry<String, int[]> e : porMaquina.entrySet())
                    r.put(new JSONObject().put("maquina_agenda", e.getKey()).put("total_agenda", e.getValue()[0])
                            .put("qtde_agenda", e.getValue()[1]).put("qtde_feito", e.getValue()[2]));
                return r.toString();

            case "getInfoDownloadView":
                return downloads.toString();

            case "setEnviarEmailVOID":
                for (JSONObject c : linhas(clientes, null))
                    if (c.getString("email").equalsIgnoreCase(p.get("emaiL"))) {
                        mensagensRecebidas.add(p.get("nomE") + " <" + p.get("emaiL") + ">: " + p.get("msG"));
                        return "E-mail enviado com sucesso!\n";
                    }
                return "Nao existe email\n";

            case "getNotificacao":
                for (JSONObject o : linhas(falhas, userId))
                    r.put(new JSONObject().put("id", o.get("id")).put("nome_da_maquina", o.get("nome_da_maquina")));
                return r.toString();

            case "getCarregaLogErroVOID":
                return new JSONArray(linhas(logErros, userId)).toString();

            case "setExcluiLogErro":
                // nomeDaMaquina leva U (um ID) ou T (todos)
                excluir(logErros, userId, "T".equals(p.get("nomeDaMaquina")) ? null : p.get("IDx"));
                return mensagem("Excluído com sucesso.");

            case "getPesqArqBkpVOID":
                String termo = String.valueOf(p.get("arquivo")).toLowerCase();
                for (JSONObject o : linhas(arquivos, userId))
                    if (o.getString("arquivo").toLowerCase().contains(termo))
                        r.put(new JSONObject().put("arquivo", o.get("arquivo")));
                return r.toString();

            default:
                return null;
        }
    }

    private static String mensagem(String msg) throws JSONException {
        return new JSONArray().put(new JSONObject().put("msg", msg)).toString();
    }

    /** As linhas da tabela, so as do cliente quando userId vem. */
    private static List<JSONObject> linhas(JSONArray tabela, String userId) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < tabela.length(); i++)
            if (userId == null || tabela.getJSONObject(i).getString("userId").equals(userId))
                r.add(tabela.getJSONObject(i));
        return r;
    }

    /** Exclui a linha do cliente com esse id, ou todas as dele quando id e null. */
    private static void excluir(JSONArray tabela, String userId, String id) throws JSONException {
        for (int i = tabela.length() - 1; i >= 0; i--) {
            JSONObject o = tabela.getJSONObject(i);
            if (o.getString("userId").equals(userId) && (id == null || o.getString("id").equals(id)))
                tabela.remove(i);
        }
    }
}
