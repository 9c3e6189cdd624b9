/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package br.com.obvevio;

import android.app.Activity;

public class BaseActivity extends Activity {
}
