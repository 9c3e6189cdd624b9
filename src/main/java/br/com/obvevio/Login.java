/*
 * Signs the user in either with the Facebook login button or with an email and phone dialog. Both
 * send an action=login request run by loginEmail. On success, loginEmail stores the returned user
 * fields in UserPrefs and opens MainActivity. An error message of "facebook" instead opens
 * Cadastro with the Facebook id, name and email held in facebook, nome and mail. onResume
 * recreates Splash.gps and, when a location is available, geocodes it in the background into the
 * static address list that EditarPerfil reads.
 */
package br.com.obvevio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.obvevio.utils.GPSTracker;
import br.com.obvevio.utils.ImageLoader;
import br.com.obvevio.utils.Mask;
import br.com.obvevio.utils.UserPrefs;
import br.com.obvevio.utils.Utils;
import br.com.obvevio.utils.XMLParser;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Login extends BaseActivity {

	Animation fadeInAnimation;

	ImageView logo, login, background;

	/**
	 * Holds the last geocoder result, at most one entry. It is static so EditarPerfil can prefill
	 * its address fields, and it stays null until a lookup in onResume returns a list.
	 */
	public static List<Address> address;

	/**
	 * Filled from the Facebook profile before loginEmail runs, so a "facebook" error can pass them
	 * to Cadastro. mail stays null when the profile has no email.
	 */
	String mail, nome = null, facebook = null;
	TextView pular;
	TextView cadastre;
	ImageLoader imageLoader;

	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView because the inflated layout contains the
		// SDK's LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
		// Callback registration
		loginButton.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// After a Facebook login, a Graph "me" request fetches the profile. Its
						// callback builds the login query from the id, name and email.
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,
											GraphResponse response) {
										if (response.getError() == null) {
											try {
												// Email is optional. A missing id or name makes
												// getString throw JSONException, which is caught
												// below, so no login request is sent.
												if (object.has("email")) {
													mail = object
															.getString("email");
												}
												facebook = object
														.getString("id");
												nome = object.getString("name");
												
												String query = Uri
														.parse(Utils.URL)
														.buildUpon()
														.appendQueryParameter(
																"action",
																"login")
														.appendQueryParameter(
																"facebook",
																facebook)
														.appendQueryParameter(
																"nome", nome)
														.appendQueryParameter(
																"email", mail)
														.build().toString();
												new loginEmail()
														.execute(query);

											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});

						Bundle parameters = new Bundle();
						// Only id, name and email are read from the response.
						parameters.putString("fields",
								"id,name,email,gender,birthday");
						request.setParameters(parameters);
						request.executeAsync();

					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException exception) {
						exception.printStackTrace();
						showToast(
								SweetAlertDialog.ERROR_TYPE,
								"Atenção!",
								"Erro ao verificar informações, tente novamente mais tarde!");
					}
				});

		imageLoader = new ImageLoader(getApplicationContext());

		findViewById(R.id.pular).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				finish();
			}
		});

		fadeInAnimation = AnimationUtils.loadAnimation(Login.this,
				R.anim.fadein);

		logo = (ImageView) findViewById(R.id.logo);
		login = (ImageView) findViewById(R.id.login);
		background = (ImageView) findViewById(R.id.background);

		// Shows the stored city photo as the background only when that preference is non-blank.
		if (UserPrefs.get(getApplicationContext(), "usuario_cidade_foto")
				.trim().length() != 0) {
			imageLoader.DisplayImage(
					Utils.URL_UPLOADS
							+ UserPrefs.get(getApplicationContext(),
									"usuario_cidade_foto"), background);
		}

		pular = (TextView) findViewById(R.id.pular);
		cadastre = (TextView) findViewById(R.id.cadastre);

		pular.startAnimation(fadeInAnimation);
		logo.startAnimation(fadeInAnimation);
		login.startAnimation(fadeInAnimation);
		cadastre.startAnimation(fadeInAnimation);
		background.startAnimation(AnimationUtils.loadAnimation(Login.this,
				R.anim.background));

		cadastre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						Cadastro.class));
			}
		});

		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(Login.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.login_email);
				dialog.show();

				final EditText email = (EditText) dialog.findViewById(R.id.email);
				final EditText senha = (EditText) dialog.findViewById(R.id.senha);
				// The senha field uses the (##)#####-#### phone pattern. Its value is sent as
				// telefone with the parentheses and dashes removed, so (11)98765-4321 becomes
				// 11987654321.
				senha.addTextChangedListener(Mask.insert("(##)#####-####", senha));

				dialog.findViewById(R.id.esqueci_senha).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getApplicationContext(),
										RecuperarSenha.class));
							}
						});

				dialog.findViewById(R.id.enviar).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The fields are checked in order, so only the first empty one
								// gets an error per tap.
								if (email.getText().toString().trim()
										.length() == 0) {
									email.setError("Este campo deve ser preenchido!");
								} else if (senha.getText().toString().trim()
										.length() == 0) {
									senha.setError("Este campo deve ser preenchido!");
								} else {
									String query = Uri
											.parse(Utils.URL)
											.buildUpon()
											.appendQueryParameter("action",
													"login")
											.appendQueryParameter("email",
													email.getText().toString())
											.appendQueryParameter(
													"telefone",
													senha.getText()
															.toString()
													.replace("(", "")
													.replace(")", "")
													.replace("-", "")).build()
											.toString();
									new loginEmail().execute(query);
									// The dialog closes right after the task starts; loginEmail
									// handles the result and its own progress dialog.
									dialog.dismiss();
								}
							}
						});
			}
		});

		// If the tracker reports no location, the user is prompted to open the location settings.
		// Any exception here is caught and printed.
		try {
			if (!Splash.gps.canGetLocation()) {
				Splash.gps.showSettingsAlert(Login.this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// onCreate

	@Override
	protected void onResume() {
		super.onResume();

		// The tracker is recreated on every resume, including after returning from the settings
		// prompt, so canGetLocation is checked against a fresh instance.
		Splash.gps = new GPSTracker(getApplicationContext());

		if (Splash.gps.canGetLocation()) {
			final Geocoder gcd = new Geocoder(Login.this, Locale.getDefault());

			// The lookup may wait on the network, so it runs off the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						address = gcd.getFromLocation(Splash.gps.getLatitude(),
								Splash.gps.getLongitude(), 1);

						// Only one result is requested. An empty list removes usuario_cidade so an
						// older city is not kept. IOException or NullPointerException is
						// swallowed, which leaves address as it was before.
						if (address.size() > 0) {
							UserPrefs.save(getApplicationContext(), "usuario_cidade",
									address.get(0).getLocality());
						} else {
							UserPrefs.remove(getApplicationContext(), "usuario_cidade");
						}
					} catch (IOException | NullPointerException e) {
					}
					return null;
				}
			}.execute();
		}
	}// onResume

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the callback manager so the Facebook login callback registered in
		// onCreate runs.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void showToast(int type, String title, String msg) {
		new SweetAlertDialog(Login.this, type).setTitleText(title)
		.setContentText(msg).show();
	}

	/**
	 * Runs the login query for both sign-in paths, behind a progress dialog that cannot be
	 * cancelled.
	 */
	class loginEmail extends AsyncTask<String, Void, String> {

		SweetAlertDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new SweetAlertDialog(Login.this,
					SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(
					Color.parseColor("#ff4e5a"));
			pDialog.setTitleText("Aguarde");
			pDialog.setContentText("Verificando dados.");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... url) {
			return Utils.getJSONString(url[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pDialog.dismiss();

			if (result != null && result.length() != 0) {
				try {
					XMLParser parser = new XMLParser();
					Document doc = parser.getDomElement(result); // getting DOM
					// element
					NodeList nl = doc.getElementsByTagName("error");
					if (nl.getLength() > 0) {
						Element e = (Element) nl.item(0);
						
						// The error message "facebook" opens Cadastro prefilled with the Facebook
						// data instead of showing an alert.
						if (parser.getValue(e, "message").equals("facebook")) {
							Intent it = new Intent(getApplicationContext(),
									Cadastro.class);

							it.putExtra("facebook", facebook);
							it.putExtra("nome", nome);
							it.putExtra("email", mail);

							startActivity(it);
						} else {
							showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!",
									parser.getValue(e, "message"));
						}
					} else {
						nl = doc.getElementsByTagName("usuario");
						Element e = (Element) nl.item(0);

						UserPrefs.save(getApplicationContext(), "usuario_id",
								parser.getValue(e, "id"));
						// usuario_facebook is written only when the returned value is non-empty,
						// so any stored value is otherwise left unchanged.
						if (!parser.getValue(e, "facebook").equals("")) {
							UserPrefs.save(getApplicationContext(),
									"usuario_facebook",
									parser.getValue(e, "facebook"));
						}
						UserPrefs.save(getApplicationContext(),
								"usuario_nome", parser.getValue(e, "nome"));
						UserPrefs.save(getApplicationContext(),
								"usuario_email", parser.getValue(e, "email"));
						UserPrefs.save(getApplicationContext(), "usuario_cpf",
								parser.getValue(e, "cpf"));
						UserPrefs.save(getApplicationContext(),
								"usuario_telefone",
								parser.getValue(e, "telefone"));
						UserPrefs.save(getApplicationContext(), "usuario_data",
								parser.getValue(e, "data"));
						UserPrefs.save(getApplicationContext(),
								"usuario_validade",
								parser.getValue(e, "validade"));

						// Finishing here takes the login screen off the back stack once
						// MainActivity opens.
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!",
							"Erro ao verificar informações, tente novamente mais tarde!");
				}
			} else {
				showToast(SweetAlertDialog.ERROR_TYPE, "Atenção!",
						"Erro ao verificar informações, tente novamente mais tarde!");
			}
		}

	}// loginEmail
}
