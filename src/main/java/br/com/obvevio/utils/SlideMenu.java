/*
 * Measures the content at full width and each menu at four fifths of it, then lays the content out
 * shifted by a menu's width while a menu is open. Each state change toggles the menus' visibility,
 * requests a new layout and tells the listener the new state and an offset of 0, 1 or -1.
 */
package br.com.obvevio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds three children, in this order: the screen's content, the primary menu (left) and the
 * secondary menu (right). An open menu is shown beside the content, which slides aside; a closed
 * one is hidden. States: 1 closed, 2 left menu open, 4 right menu open.
 */
public class SlideMenu extends ViewGroup {

    public interface OnSlideStateChangeListener {
        void onSlideStateChange(int state);

        void onSlideOffsetChange(float percent);
    }

    private int estado = 1;
    private OnSlideStateChangeListener listener;

    public SlideMenu(Context context) {
        super(context);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentState() {
        return estado;
    }

    public void open(boolean right, boolean animated) {
        mudarEstado(right ? 4 : 2);
    }

    public void close(boolean animated) {
        mudarEstado(1);
    }

    public void setOnSlideStateChangeListener(OnSlideStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation finishes, so the first visibility is set here;
        // mostrarMenus needs all three children and fails with fewer.
        mostrarMenus();
    }

    private void mudarEstado(int novo) {
        // Asking for the current state again does nothing, not even a listener call.
        if (novo == estado)
            return;
        estado = novo;
        mostrarMenus();
        requestLayout();
        if (listener != null) {
            listener.onSlideStateChange(estado);
            // 0 when closed, 1 with the left menu open and -1 with the right one, the same sign as
            // the content's shift.
            listener.onSlideOffsetChange(estado == 1 ? 0 : estado == 2 ? 1 : -1);
        }
    }

    private void mostrarMenus() {
        getChildAt(1).setVisibility(estado == 2 ? VISIBLE : INVISIBLE);
        getChildAt(2).setVisibility(estado == 4 ? VISIBLE : INVISIBLE);
    }

    private int larguraMenu(int largura) {
        // Integer math: a 1080-pixel width gives 1080 * 4 / 5 = 864.
        return largura * 4 / 5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int largura = MeasureSpec.getSize(widthMeasureSpec);
        int altura = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(largura, altura);
        // Every child gets the full height exactly; this view's own size is taken from the specs'
        // sizes whatever their mode.
        int alturaSpec = MeasureSpec.makeMeasureSpec(altura, MeasureSpec.EXACTLY);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(largura, MeasureSpec.EXACTLY), alturaSpec);
        int menuSpec = MeasureSpec.makeMeasureSpec(larguraMenu(largura), MeasureSpec.EXACTLY);
        getChildAt(1).measure(menuSpec, alturaSpec);
        getChildAt(2).measure(menuSpec, alturaSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int largura = r - l, altura = b - t, menu = larguraMenu(largura);
        // With 1080 wide, the left menu moves the content to 864, uncovering the menu at 0..864;
        // the right menu moves it to -864, uncovering its menu at 216..1080.
        int deslocamento = estado == 2 ? menu : estado == 4 ? -menu : 0;
        getChildAt(0).layout(deslocamento, 0, deslocamento + largura, altura);
        getChildAt(1).layout(0, 0, menu, altura);
        getChildAt(2).layout(largura - menu, 0, largura, altura);
    }
}
