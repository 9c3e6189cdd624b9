package br.com.obvevio;

/**
 * The same plain information screen as Sobre, with its own text.
 */
public class Anuncie extends Sobre {

    @Override
    int layout() {
        return R.layout.anuncie;
    }
}
