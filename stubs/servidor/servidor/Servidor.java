/*
 * Working stub of the app's web service (Utils.URL?action=...), for runs and tests. It answers
 * every action the app calls, in XML, doing the real work on the data file it is given; changes
 * (cadastro, atualizar_cadastro, newsletter) live in memory only. It listens on 127.0.0.1 only.
 *
 * Start:  java stubs/servidor/servidor/Servidor.java PORT stubs/servidor/dados.xml
 *         (prints the base address, http://127.0.0.1:PORT/). In tests: Servidor.iniciar(0, file).
 * Paths:  /uploads/NAME serves the file NAME from the folder "uploads" beside the data file;
 *         any other path is the service (?action=...).
 *
 * Data file: a root element holding records named like the answers, each with text children:
 *   estados       id, nome, sigla
 *   cidades       id, nome, estado (state id)
 *   categorias    slug, categoria (name)
 *   subcategorias id, nome, categoria (category slug)
 *   empresas      id, then optionally: cidade (city id), categoria_slug, slug, tipo, nome, endereco,
 *                 telefone..telefone3, email, site, horario, detalhes, descontogeral, vantagens,
 *                 descontogeral2..7, vantagens2..7, obs_promocao, facebook, pinterest, instagram,
 *                 twitter, google, latitude, longitude, status, dias ("seg,ter,qua"),
 *                 fotos (<foto>file</foto>...), subcategorias (<id>n</id>...).
 *                 cidade_nome, estado (sigla), categoria (name) and distancia are derived.
 *   usuarios      id, facebook, nome, email, cpf, telefone, endereco, numero, bairro, cep,
 *                 cidade, estado (ids), ativo (1/0), data, validade (dd/MM/yyyy)
 *   compras       id, usuario (id), anunciante (advertiser id), valor, desconto,
 *                 tipo_desconto ("%" or "R$"), data
 *   planos        id, nome, valor, dias
 *   perguntas     pergunta, resposta
 *   newsletter    email
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Servidor {
    static final Locale BR = new Locale("pt", "BR");
    static final String[] DIAS = {"dom", "seg", "ter", "qua", "qui", "sex", "sab"};
    static final String[] CAMPOS_EMPRESA = ("id cidade cidade_nome estado categoria slug categoria_slug tipo nome"
            + " endereco telefone telefone2 telefone3 email site horario detalhes descontogeral vantagens"
            + " descontogeral2 vantagens2 descontogeral3 vantagens3 descontogeral4 vantagens4 descontogeral5"
            + " vantagens5 descontogeral6 vantagens6 descontogeral7 vantagens7 obs_promocao facebook pinterest"
            + " instagram twitter google latitude longitude distancia status dias").split(" ");
    static final String[] CAMPOS_CADASTRO = "nome telefone endereco numero bairro cep email cpf estado cidade".split(" ");
    static final String[] ROTULOS_CADASTRO = {"Nome", "Telefone", "Endereço", "Número", "Bairro", "CEP", "E-mail", "CPF", "Estado", "Cidade"};
    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final Pattern NUMERO = Pattern.compile("\\d+(?:[.,]\\d+)?");

    /** One record of the data file: its text children, and the texts inside its list children. */
    static class Reg {
        final Map<String, String> v = new LinkedHashMap<>();
        final Map<String, List<String>> listas = new HashMap<>();

        String get(String k) { return v.getOrDefault(k, ""); }
        List<String> lista(String k) { return listas.getOrDefault(k, List.of()); }
    }

    /** An answer that is an error: its message is sent as <error><message>. */
    @SuppressWarnings("serial")
    static class Falha extends RuntimeException {
        Falha(String mensagem) { super(mensagem); }
    }

    /** Builds one answer document under <retorno>. */
    static class Xml {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<retorno>");

        Xml abre(String n) { sb.append('<').append(n).append('>'); return this; }
        Xml fecha(String n) { sb.append("</").append(n).append(">\n"); return this; }

        Xml el(String n, String valor) {
            sb.append('<').append(n).append('>');
            for (char c : valor.toCharArray()) {
                switch (c) {
                    case '&' -> sb.append("&amp;");
                    case '<' -> sb.append("&lt;");
                    case '>' -> sb.append("&gt;");
                    default -> { if ((c >= 0x20 && c < 0xFFFE) || c == '\t' || c == '\n' || c == '\r') sb.append(c); }
                }
            }
            sb.append("</").append(n).append('>');
            return this;
        }

        Xml reg(String n, Reg r, String... campos) {
            abre(n);
            for (String c : campos) el(c, r.get(c));
            return fecha(n);
        }

        Xml msg(String tipo, String texto) { return abre(tipo).el("message", texto).fecha(tipo); }
        String fim() { return sb.append("</retorno>\n").toString(); }
    }

    final Map<String, List<Reg>> tabelas = new HashMap<>();
    final Path uploads;
    final Collator collator = Collator.getInstance(BR);

    Servidor(File dados) throws Exception {
        uploads = dados.getAbsoluteFile().toPath().getParent().resolve("uploads").normalize();
        collator.setStrength(Collator.SECONDARY);
        Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dados).getDocumentElement();
        for (Element e : filhos(raiz)) {
            Reg r = new Reg();
            for (Element c : filhos(e)) {
                List<Element> netos = filhos(c);
                if (netos.isEmpty()) {
                    r.v.put(c.getTagName(), c.getTextContent().trim());
                } else {
                    List<String> l = new ArrayList<>();
                    for (Element n : netos) l.add(n.getTextContent().trim());
                    r.listas.put(c.getTagName(), l);
                }
            }
            tabela(e.getTagName()).add(r);
        }
    }

    static List<Element> filhos(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /** Starts the service on 127.0.0.1 (porta 0 = a free port) and returns the bound port. */
    public static int iniciar(int porta, File dados) throws Exception {
        Servidor s = new Servidor(dados);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0);
        http.createContext("/", s::atender);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servidor");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread inicio = new Thread(http::start);
        inicio.setDaemon(true);
        inicio.start();
        inicio.join();
        atual = http;
        return http.getAddress().getPort();
    }

    static HttpServer atual;

    /** Stops the service started last, so that the app gets no answer. */
    public static void parar() {
        atual.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Uso: java Servidor.java PORTA dados.xml");
            System.exit(2);
        }
        int porta = iniciar(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://127.0.0.1:" + porta + "/");
        Thread.currentThread().join();
    }

    void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath();
            if (caminho != null && caminho.startsWith("/uploads/")) {
                arquivo(ex, caminho.substring("/uploads/".length()));
                return;
            }
            String xml;
            try {
                xml = responder(parametros(ex.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                xml = new Xml().msg("error", "Erro ao verificar informações, tente novamente mais tarde!").fim();
            }
            enviar(ex, "text/xml; charset=UTF-8", xml.getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    void arquivo(HttpExchange ex, String nome) throws IOException {
        Path p;
        try {
            p = uploads.resolve(nome).normalize();
        } catch (RuntimeException e) {
            p = null;
        }
        if (nome.isEmpty() || p == null || !p.startsWith(uploads) || !Files.isRegularFile(p)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String n = nome.toLowerCase(Locale.ROOT);
        String tipo = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        enviar(ex, tipo, Files.readAllBytes(p));
    }

    static void enviar(HttpExchange ex, String tipo, byte[] b) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(200, head ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }

    /** Decodes the query; a parameter given twice keeps its last value. */
    static Map<String, String> parametros(String q) {
        Map<String, String> p = new HashMap<>();
        if (q != null) for (String par : q.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), UTF_8),
                    URLDecoder.decode(i < 0 ? "" : par.substring(i + 1), UTF_8));
        }
        return p;
    }

    synchronized String responder(Map<String, String> p) {
        Xml x = new Xml();
        try {
            switch (par(p, "action")) {
                case "empresas" -> empresas(p, x);
                case "login" -> login(p, x);
                case "cadastro" -> cadastro(p, x);
                case "cidades" -> cidades(x, !"false".equalsIgnoreCase(par(p, "todas")));
                case "usuario" -> usuario(p, x);
                case "atualizar_cadastro" -> atualizar(p, x);
                case "extrato" -> extrato(p, x);
                case "planos" -> tabela("planos").forEach(r -> x.reg("planos", r, "id", "nome", "valor", "dias"));
                case "categorias" -> ordenado(tabela("categorias"), "categoria").forEach(r -> x.reg("categorias", r, "slug", "categoria"));
                case "perguntas_frequentes" -> tabela("perguntas").forEach(r -> x.reg("perguntas", r, "pergunta", "resposta"));
                case "recuperar_senha" -> {
                    if (acha("usuarios", "email", par(p, "email")) == null) throw new Falha("E-mail não cadastrado!");
                    x.msg("success", "Enviamos as instruções para o seu e-mail.");
                }
                case "newsletter" -> newsletter(p, x);
                default -> throw new Falha("Ação inválida!");
            }
        } catch (Falha f) {
            return new Xml().msg("error", f.getMessage()).fim();
        }
        return x.fim();
    }

    // ---- actions

    void empresas(Map<String, String> p, Xml x) {
        double[] pos = posicao(par(p, "lat"), par(p, "lng"));
        String cidade = par(p, "slug_cidade"), sub = par(p, "slug_subcategoria");
        String cat = par(p, "slug_categoria").isEmpty() ? par(p, "categoria") : par(p, "slug_categoria");
        String chave = normal(par(p, "slug_palavra_chave"));
        List<String> dias = new ArrayList<>();
        for (String d : DIAS) if (!par(p, "slug_" + d).isEmpty()) dias.add(d);

        List<Reg> lista = new ArrayList<>();
        Map<Reg, Double> dist = new HashMap<>();
        for (Reg e : tabela("empresas")) {
            if (!cidade.isEmpty() && !e.get("cidade").equals(cidade)) continue;
            if (!cat.isEmpty() && !e.get("categoria_slug").equalsIgnoreCase(cat)) continue;
            if (!sub.isEmpty() && !e.lista("subcategorias").contains(sub)) continue;
            if (!chave.isEmpty() && !normal(String.join(" ", e.get("nome"), e.get("tipo"), nomeCategoria(e), e.get("detalhes"))).contains(chave)) continue;
            if (!Arrays.asList(e.get("dias").toLowerCase(Locale.ROOT).split("[^a-z]+")).containsAll(dias)) continue;
            lista.add(e);
            double[] q = posicao(e.get("latitude"), e.get("longitude"));
            if (pos != null && q != null) dist.put(e, haversine(pos, q));
        }
        Comparator<Reg> porNome = Comparator.comparing(e -> e.get("nome"), collator);
        lista.sort(switch (par(p, "slug_ordernar")) {
            case "alfabetica" -> porNome;
            case "desconto" -> Comparator.comparingDouble((Reg e) -> -numero(e.get("descontogeral"))).thenComparing(porNome);
            default -> Comparator.comparingDouble((Reg e) -> dist.getOrDefault(e, Double.MAX_VALUE)).thenComparing(porNome);
        });

        Reg u = acha("usuarios", "id", par(p, "user"));
        if (u != null) x.reg("usuario", u, "nome", "email", "telefone", "ativo", "data", "validade");
        if (sim(p, "cidades")) ordenado(cidadesComEmpresas(), "nome").forEach(c -> x.reg("cidades", c, "id", "nome"));
        if (sim(p, "categorias")) ordenado(tabela("categorias"), "categoria").forEach(c -> x.reg("categorias", c, "slug", "categoria"));
        if (sim(p, "subcategorias")) ordenado(tabela("subcategorias"), "nome").forEach(s -> x.reg("subcategorias", s, "id", "nome", "categoria"));

        int inicio = Math.min(Math.max(0, inteiro(par(p, "page"))), lista.size());
        for (Reg e : lista.subList(inicio, Math.min(inicio + 20, lista.size()))) {
            Map<String, String> d = new HashMap<>(e.v);
            Reg c = acha("cidades", "id", e.get("cidade"));
            Reg est = c == null ? null : acha("estados", "id", c.get("estado"));
            d.put("cidade_nome", c == null ? "" : c.get("nome"));
            d.put("estado", est == null ? "" : est.get("sigla"));
            d.put("categoria", nomeCategoria(e));
            d.put("distancia", distancia(dist.get(e)));
            x.abre("empresas");
            for (String k : CAMPOS_EMPRESA) x.el(k, d.getOrDefault(k, ""));
            x.abre("fotos");
            for (String f : e.lista("fotos")) x.el("foto", f);
            x.fecha("fotos").fecha("empresas");
        }
    }

    void login(Map<String, String> p, Xml x) {
        Reg u;
        if (!par(p, "facebook").isEmpty()) {
            u = acha("usuarios", "facebook", par(p, "facebook"));
            if (u == null) throw new Falha("facebook");
        } else {
            String tel = digitos(par(p, "telefone"));
            if (par(p, "email").isEmpty() || tel.isEmpty()) throw new Falha("Informe o e-mail e o telefone!");
            u = acha("usuarios", "email", par(p, "email"));
            if (u == null || !digitos(u.get("telefone")).equals(tel)) throw new Falha("E-mail ou telefone incorretos!");
        }
        x.reg("usuario", u, "id", "facebook", "nome", "email", "cpf", "telefone", "data", "validade");
    }

    void cadastro(Map<String, String> p, Xml x) {
        Map<String, String> d = validar(p, null);
        int id = 0;
        for (Reg r : tabela("usuarios")) id = Math.max(id, inteiro(r.get("id")));
        LocalDate hoje = LocalDate.now();
        Reg u = new Reg();
        u.v.put("id", String.valueOf(id + 1));
        u.v.put("facebook", "");
        u.v.putAll(d);
        u.v.put("ativo", "0");
        u.v.put("data", hoje.format(DATA));
        u.v.put("validade", hoje.plusYears(1).format(DATA));
        tabela("usuarios").add(u);
        x.reg("usuario", u, "id", "facebook", "nome", "email", "cpf");
    }

    void atualizar(Map<String, String> p, Xml x) {
        Reg u = usuarioExistente(par(p, "id"));
        u.v.putAll(validar(p, u));
        x.msg("success", "Cadastro atualizado com sucesso!");
        x.reg("usuario", u, "nome", "email", "telefone", "cpf");
    }

    /** The registration fields, checked; an error names the first field that is wrong. */
    Map<String, String> validar(Map<String, String> p, Reg atual) {
        Map<String, String> d = new LinkedHashMap<>();
        for (int i = 0; i < CAMPOS_CADASTRO.length; i++) {
            String v = par(p, CAMPOS_CADASTRO[i]);
            if (v.isEmpty()) throw new Falha("O campo " + ROTULOS_CADASTRO[i] + " deve ser preenchido!");
            d.put(CAMPOS_CADASTRO[i], v);
        }
        if (d.get("estado").equals("-1")) throw new Falha("Selecione o estado!");
        if (acha("estados", "id", d.get("estado")) == null) throw new Falha("Estado inválido!");
        if (d.get("cidade").equals("-1")) throw new Falha("Selecione a cidade!");
        Reg c = acha("cidades", "id", d.get("cidade"));
        if (c == null) throw new Falha("Cidade inválida!");
        if (!c.get("estado").equals(d.get("estado"))) throw new Falha("A cidade selecionada não pertence ao estado!");
        Reg outro = acha("usuarios", "email", d.get("email"));
        if (outro != null && outro != atual) throw new Falha("Este e-mail já está cadastrado!");
        if (!par(p, "facebook").isEmpty()) d.put("facebook", par(p, "facebook"));
        return d;
    }

    void cidades(Xml x, boolean todas) {
        List<Reg> cidades = todas ? tabela("cidades") : cidadesComEmpresas();
        Set<String> estados = new HashSet<>();
        for (Reg c : cidades) estados.add(c.get("estado"));
        ordenado(cidades, "nome").forEach(c -> x.reg("cidades", c, "id", "nome", "estado"));
        for (Reg e : ordenado(tabela("estados"), "nome"))
            if (todas || estados.contains(e.get("id"))) x.reg("estados", e, "id", "nome");
    }

    void usuario(Map<String, String> p, Xml x) {
        Reg u = usuarioExistente(par(p, "user"));
        x.reg("usuario", u, "id", "nome", "telefone", "cpf", "endereco", "numero", "bairro", "cep", "email", "cidade", "estado");
        if (sim(p, "cidades")) cidades(x, true);
    }

    void extrato(Map<String, String> p, Xml x) {
        Reg u = usuarioExistente(par(p, "user"));
        double semDesconto = 0, pago = 0;
        for (Reg c : tabela("compras")) {
            if (!c.get("usuario").equals(u.get("id"))) continue;
            double valor = valor(c.get("valor")), desconto = valor(c.get("desconto"));
            boolean pct = c.get("tipo_desconto").contains("%");
            double total = Math.max(0, Math.round((valor - (pct ? valor * desconto / 100 : desconto)) * 100) / 100.0);
            semDesconto += valor;
            pago += total;
            Reg a = acha("empresas", "id", c.get("anunciante"));
            x.abre("compras").el("id", c.get("id")).el("valor", reais(valor))
                    .el("desconto", pct && desconto == Math.rint(desconto) ? String.valueOf((long) desconto) : decimal(desconto))
                    .el("tipo_desconto", c.get("tipo_desconto")).el("total", reais(total))
                    .el("anunciante", a == null ? "" : a.get("nome")).el("data", c.get("data")).fecha("compras");
        }
        x.abre("resumo_total").el("total_sem_desconto", reais(semDesconto)).el("total_pago", reais(pago))
                .el("total_economizado", reais(semDesconto - pago)).fecha("resumo_total");
    }

    void newsletter(Map<String, String> p, Xml x) {
        String email = par(p, "email");
        if (!email.contains("@")) throw new Falha("E-mail inválido!");
        if (acha("newsletter", "email", email) != null) throw new Falha("Este e-mail já está cadastrado na newsletter!");
        Reg r = new Reg();
        r.v.put("email", email);
        tabela("newsletter").add(r);
        x.msg("success", "E-mail cadastrado com sucesso!");
    }

    // ---- helpers

    List<Reg> tabela(String nome) { return tabelas.computeIfAbsent(nome, k -> new ArrayList<>()); }

    /** The first record whose field equals the value, ignoring case; null for a blank value. */
    Reg acha(String tabela, String campo, String valor) {
        if (valor.isBlank()) return null;
        for (Reg r : tabela(tabela)) if (r.get(campo).equalsIgnoreCase(valor.trim())) return r;
        return null;
    }

    Reg usuarioExistente(String id) {
        Reg u = acha("usuarios", "id", id);
        if (u == null) throw new Falha("Usuário não encontrado!");
        return u;
    }

    List<Reg> ordenado(List<Reg> l, String campo) {
        List<Reg> r = new ArrayList<>(l);
        r.sort(Comparator.comparing(e -> e.get(campo), collator));
        return r;
    }

    List<Reg> cidadesComEmpresas() {
        Set<String> ids = new HashSet<>();
        for (Reg e : tabela("empresas")) ids.add(e.get("cidade"));
        List<Reg> l = new ArrayList<>();
        for (Reg c : tabela("cidades")) if (ids.contains(c.get("id"))) l.add(c);
        return l;
    }

    String nomeCategoria(Reg e) {
        Reg c = acha("categorias", "slug", e.get("categoria_slug"));
        return c == null ? "" : c.get("categoria");
    }

    static String par(Map<String, String> p, String k) { return p.getOrDefault(k, "").trim(); }
    static boolean sim(Map<String, String> p, String k) { return "true".equalsIgnoreCase(par(p, k)); }
    static String digitos(String s) { return s.replaceAll("\\D", ""); }

    static int inteiro(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lower case, no accents, '-' as a space: for keyword matching. */
    static String normal(String s) {
        return Normalizer.normalize(s.toLowerCase(BR), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('-', ' ').replaceAll("\\s+", " ").trim();
    }

    /** The first number in a text ("15%" gives 15), or -1 without one. */
    static double numero(String s) {
        Matcher m = NUMERO.matcher(s);
        return m.find() ? Double.parseDouble(m.group().replace(',', '.')) : -1;
    }

    /** A money amount written "1234.50", "1.234,50" or "R$ 45,00". */
    static double valor(String s) {
        String n = s.replaceAll("[^0-9,.]", "");
        if (n.contains(",")) n = n.replace(".", "").replace(',', '.');
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String decimal(double v) { return String.format(BR, "%.2f", v); }
    static String reais(double v) { return "R$ " + decimal(v); }

    /** A position, or null when it is missing, not a number, or 0,0 (no fix). */
    static double[] posicao(String lat, String lng) {
        try {
            double a = Double.parseDouble(lat), b = Double.parseDouble(lng);
            if (Double.isNaN(a) || Double.isNaN(b) || (a == 0 && b == 0)) return null;
            return new double[]{a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String distancia(Double m) {
        if (m == null) return "";
        return Math.round(m) < 1000 ? Math.round(m) + " m" : String.format(BR, "%.1f km", m / 1000);
    }
}
