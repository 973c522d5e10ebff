/*
 * Posts mail requests in the JSON shape of the mail API at the sendgrid_url resource. Each request
 * runs on a new background thread because execute() blocks on the network. One overload mails a
 * newly generated product key to the contact address and stores that key afterwards. The other
 * sends the scheduled report to the address stored in preferences and attaches base64 text when
 * there is any. Both build the body by string concatenation, authenticate with a bearer header,
 * and only print errors.
 */
package utilities.io;

import activities.abstracts.AbstractActivity;

import android.app.Activity;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Calendar;

import mirovan.tpsllc.peiggs.mirovan.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import utilities.misc.AnalyticsTracker;

public class EmailUtils {
	public void sendEmail(final Activity activity) {
			Thread thread = new Thread(() -> {
				try {
					MediaType JSON = MediaType.parse("application/json; charset=utf-8");
					final String url = activity.getString(R.string.sendgrid_url);
					String[] parts = {"YOUR_SENDGRID_API_KEY", "", "", "", ""};
					// The bearer token is the five parts joined in order.
					final String APIKey = parts[0] + parts[1] + parts[2] + parts[3] + parts[4];

					SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
					final String toAddress = activity.getString(R.string.contact_email);
					final String fromAddress = activity.getString(R.string.contact_email);

					final String assistantName = activity.getString(R.string.assistant_email_handle);
					// eight-digit product key
					String key = String.valueOf(new SecureRandom().nextInt(90000000) + 10000000);
					final String subject = activity.getString(R.string.product_key_subject, key);
					final String text = activity.getString(R.string.product_key_content, key);

					OkHttpClient client = new OkHttpClient();
					okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON,
							"{\"personalizations\":[{" +
									"\"to\":[{\"email\":\""+toAddress+"\"}]," +
									"\"subject\":\"" + subject + "\"}]," +
									"\"from\":{\"email\":\""+fromAddress+"\",\"name\":\""+assistantName+"\"}," +
									"\"content\":[{\"type\":\"text/html\",\"value\":\""+text+"\"}]}");
					okhttp3.Request request = new okhttp3.Request.Builder()
							.url(LocalServer.url(url))
							.addHeader("authorization", "Bearer " + APIKey)
							.addHeader("content-type", "application/json")
							.post(body)
							.build();
					// The key is saved once execute returns, whatever the response status. A
					// thrown network exception skips saving.
					client.newCall(request).execute();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("product_key", key);
					editor.apply();

				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.start();
	}
	/**
	 * The report goes to scheduled_email and is sent only if that address contains an @. An empty
	 * base64TXT sends the no-entries text with no attachment.
	 */
	public void sendEmail(final Activity activity, final String base64TXT) {
		Thread thread = new Thread(() -> {
			try {
				String readableFileName;
				String fileName, date;
				final String subject, text, assistantName, fromAddress, toAddress, APIKey, url;
				String attachment = "";
				SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
				fileName = preferences.getString("scheduled_file_name", "");
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				url = activity.getString(R.string.sendgrid_url);
				String[] parts = {"YOUR_SENDGRID_API_KEY", "", "", "", ""};
				APIKey = parts[0] + parts[1] + parts[2] + parts[3] + parts[4];

				fromAddress = activity.getString(R.string.contact_email);
				toAddress = preferences.getString("scheduled_email", "");

				assistantName = activity.getString(R.string.assistant_email_handle);
				text = activity.getString(R.string.journal_report_email_content_new);
				// The date and the time are formatted separately in the short style of
				// AbstractActivity.locale. The date is reused in the attachment name and in the
				// analytics event.
				date = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(Calendar.getInstance().getTime());
				subject = activity.getString(R.string.new_survey,
						date,
						DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(Calendar.getInstance().getTime()));

				if (toAddress == null) return;

				if (toAddress.contains("@")) {

					OkHttpClient client = new OkHttpClient();
					String contentJSON = "";

					if (base64TXT.length() > 0) {
						if(fileName == null) return;
						// A non-empty scheduled_file_name gives a titled, dated name wrapped in
						// readable_export_file. An empty one gives the file_txt_date name alone.
						String exportFileName = fileName.length() > 0 ? activity.getString(R.string.kiosk_title_and_date,
								fileName, date) : activity.getString(R.string.file_txt_date, date);
						readableFileName = fileName.length() > 0 ? activity.getResources().getString(R.string.readable_export_file, exportFileName) : exportFileName;
						// Built as a JSONObject and inserted as the only element of the
						// attachments array.
						JSONObject contentObject = new JSONObject();
						contentObject.put("filename", readableFileName);
						contentObject.put("content", base64TXT);
						contentObject.put("type", "text/plain");
						contentJSON += contentObject.toString();
					}
					okhttp3.RequestBody body;
					if (base64TXT.length() > 0) {
						attachment = "\"attachments\":" + "[" + contentJSON + "]";
						body = okhttp3.RequestBody.create(JSON,
								"{\"personalizations\":[{" +
										"\"to\":[{\"email\":\"" + toAddress + "\"}]," +
										"\"subject\":\"" + subject + "\"}]," +
										"\"from\":{\"email\":\"" + fromAddress + "\",\"name\":\"" + assistantName + "\"}," +
										"\"content\":[{\"type\":\"text/html\",\"value\":\"" + text + "\"}], " + attachment + "}");
					} else {
						body = okhttp3.RequestBody.create(JSON,
								"{\"personalizations\":[{" +
										"\"to\":[{\"email\":\"" + toAddress + "\"}]," +
										"\"subject\":\"" + subject + "\"}]," +
										"\"from\":{\"email\":\"" + fromAddress + "\",\"name\":\"" + assistantName + "\"}," +
										"\"content\":[{\"type\":\"text/html\",\"value\":\"" + activity.getString(R.string.journal_report_email_no_entries_content) + "\"}]" +
										"}");
					}
					okhttp3.Request request = new okhttp3.Request.Builder()
							.url(LocalServer.url(url))
							.addHeader("authorization", "Bearer " + APIKey)
							.addHeader("content-type", "application/json")
							.post(body)
							.build();
					// The response is closed to release the connection. The analytics stat is sent
					// after any response that does not throw.
					client.newCall(request).execute().close();
					AnalyticsTracker.sendStatFromService(activity, "data_collection", "Email submission",date, toAddress, 1, true );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
	}
}
