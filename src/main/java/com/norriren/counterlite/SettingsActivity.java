/*
 * Lets the user change display and input settings of the counter app and move all count boards in
 * or out as CSV text, all stored in the "settings" SharedPreferences. Toggles, the volume bar and
 * the language spinner write to one shared editor as soon as they change. Export builds the CSV
 * from the stored board keys and writes it to a document picked through a create-document intent,
 * or to the clipboard. Import reads a picked document or the clipboard in an AsyncTask and appends
 * the parsed boards after the existing ones. Static fields let a running import report to
 * whichever instance is on screen, and visible dialogs are recorded on save and shown again in
 * onCreate.
 */
package com.norriren.counterlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Calendar;

public class SettingsActivity extends Activity {

  /**
   * Opened in onCreate before anything else reads settings; every listener and the import task
   * read the stored keys here.
   */
  private SharedPreferences prefs;
  /**
   * One editor shared by all listeners and the import task, so every change goes through the same
   * pending edit set.
   */
  private SharedPreferences.Editor prefsEditor;

  // Determines how to prompt the user for save file name
  private String createDocumentAction = "com.norriren.action.CREATE_DOCUMENT";

  // Determines how to prompt the user for open file name
  private String openDocumentAction = "com.norriren.action.OPEN_DOCUMENT";

  /**
   * Kept so onSaveInstanceState can dismiss it and record dialogTitle for onCreate to show again.
   */
  private AlertDialog messageDialog;
  private AlertDialog importClipboardDialog;
  private AlertDialog exportClipboardDialog;
  /**
   * Title of the last generic dialog, saved under "genericDialog" across recreation.
   */
  private String dialogTitle;
  private Button devSettingsButton;
  /**
   * Static so it outlives a rotation: onCreate shows a new one when an import was running, and
   * onDestroy dismisses it.
   */
  private static AlertDialog progressDialog = null;

  /**
   * True from onPreExecute until the result is handled; saved as "dialog" so a recreated screen
   * shows the loading dialog again.
   */
  private static boolean isLoading = false;
  /** The instance on screen, which a running import reports to after a rotation. */
  private static SettingsActivity current = null;
  /**
   * Result of the last import: boards added when positive, 0 when no board line was accepted, -1
   * when the source could not be opened or read.
   */
  private int importedCount = 0;
  /**
   * Cached "totalBoards"; the import advances it as each board is appended, and it doubles as the
   * index of the next new board.
   */
  private int boardCount;
  /**
   * Non-null only while a clipboard import is pending; readSettings reads it when given a null
   * Uri.
   */
  private String pendingClipboardText = null;

  /**
   * The OK button has no action of its own; the dialog just closes.
   */
  private void showGenericDialog(String title) {
    dialogTitle = title;
    messageDialog = new AlertDialog.Builder(SettingsActivity.this)
        .setTitle(title)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  /**
   * API 17 and up reads the global developer-options flag, API 16 the secure one, both with
   * default 0; older versions always count as enabled, so the button is shown there.
   */
  private boolean isDevSettingsEnabled() {
    boolean enabled;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      enabled = Settings.Secure.getInt(
          getApplicationContext().getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) != 0;
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN){
      enabled = Settings.Secure.getInt(
          getApplicationContext().getContentResolver(),
          Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED , 0) != 0;
    } else {
      enabled = true;
    }
    return enabled;
  }

  /**
   * Request code 1 sends the picked Uri to the import task in onActivityResult; when nothing
   * handles the open action, the clipboard prompt is offered instead.
   */
  private void pickImportFile() {
    if (boardCount < 256) {
      Intent openIntent = new Intent(openDocumentAction);
      openIntent.addCategory(Intent.CATEGORY_OPENABLE);
      openIntent.setType("text/*");
      if (openIntent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(openIntent, 1);
      } else {
        showImportClipboardDialog();
      }
    } else {
      showGenericDialog(getString(R.string.toBig));
    }
  }

  /**
   * The import starts only when the clipboard holds text; the null Uri tells readSettings to parse
   * pendingClipboardText.
   */
  private void showImportClipboardDialog() {
    importClipboardDialog = new AlertDialog.Builder(SettingsActivity.this)
        .setMessage(getString(R.string.importClipboard))
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.getText() != null)  {
              pendingClipboardText = clipboard.getText().toString();
              (new SettingsImportTask()).execute((Uri) null);
            }
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  /**
   * On yes, the whole CSV replaces the clipboard text.
   */
  private void showExportClipboardDialog() {
    exportClipboardDialog = new AlertDialog.Builder(SettingsActivity.this)
        .setMessage(getString(R.string.exportClipboard))
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null)  {
              clipboard.setText(buildSettingsCsv());
            }
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  /**
   * Each board becomes a header line "name,step,start,counterTotal" followed by counterTotal lines
   * "name,ticks,color,date", newest index first. Commas in names become "[comma]" so they don't
   * add columns. Lines are joined by "\n" with no trailing newline. For one board with two
   * counters: "Shop,1,0,2", then counter 1, then counter 0.
   */
  private String buildSettingsCsv() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < boardCount; i++) {
      if (i != 0) {
        sb.append("\n");
      }
      sb.append(prefs.getString("board" + i, getString(R.string.defaultCountBoardName, i + 1)).replace(",", "[comma]")).append(",");
      sb.append(prefs.getString("step" + i, "1")).append(",");
      sb.append(prefs.getString("start" + i, "0")).append(",");
      int totalCounters = prefs.getInt("counterTotal" + i, 1);
      sb.append(totalCounters).append("\n");
      // Highest index first, because readSettings counts j down from counterTotal and stores the
      // first counter line at counterTotal - 1.
      for (int j = totalCounters - 1; j >= 0; j--) {
        sb.append(prefs.getString("counterName" + i + "," + j, getString(R.string.counterDefaultName, j+1)).replace(",", "[comma]")).append(",");
        sb.append(prefs.getString("counterTicks" + i + "," + j, "0")).append(",");
        sb.append(prefs.getInt("color" + i + "," + j, -1)).append(",");
        // The default date is a single space, not empty, because String.split drops trailing empty
        // strings and the import accepts only four-column lines.
        sb.append(prefs.getString("date" + i + "," + j, " "));
        if (j > 0) {
          sb.append("\n");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Request code 1 comes from pickImportFile, request code 2 from the export button; any other
   * code or a cancelled picker does nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    if (resultCode == Activity.RESULT_OK) {
      // The document selected by the user won't be returned in the
      // intent.
      // Instead, a URI to that document will be contained in the return
      // intent
      // provided to this method as a parameter.
      // Pull that URI using resultData.getData().
      if (resultData != null && resultData.getData() != null) {
        if (requestCode == 1) {
          (new SettingsImportTask()).execute(resultData.getData());
        } else if (requestCode == 2) {
          Uri saveUri = resultData.getData();
          try (ParcelFileDescriptor pfd = getContentResolver().
                  openFileDescriptor(saveUri, "w");
               FileOutputStream fileOutputStream = new FileOutputStream(
                   pfd.getFileDescriptor())) {
            // getBytes uses the platform default charset; the import reads with
            // InputStreamReader's default as well.
            fileOutputStream.write(buildSettingsCsv().getBytes());
          } catch (IOException | NullPointerException e) {
            // A null descriptor shows up as a NullPointerException and gets the same save-error
            // dialog as an I/O failure.
            showGenericDialog(getString(R.string.errorSave));
          }
        }
      }
    }
  }

  /**
   * Language and theme are applied before super.onCreate and setContentView so the inflated layout
   * picks them up.
   */
  @SuppressLint("ApplySharedPref")
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    final int initialLang;
    prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
    AppUtils.applyLanguage(this, prefs, R.string.settings);
    prefsEditor = prefs.edit();
    boardCount = prefs.getInt("totalBoards", 1);
    AppUtils.applyTheme(prefs, this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Registers this instance as the one a running import reports its result to.
    current = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // setLabelFor exists only from API 17, hence the version check.
      findViewById(R.id.txtButtonControl).setLabelFor(R.id.tgbButtonControl);
      findViewById(R.id.txtKeepScreenOn).setLabelFor(R.id.tgbKeepScreenOn);
      findViewById(R.id.txtVolume).setLabelFor(R.id.skbVolume);
      findViewById(R.id.txtLang).setLabelFor(R.id.spnLang);
    }
    devSettingsButton = findViewById(R.id.btnDevSettings);
    // Visibility is set here and refreshed in onResume, since developer options can change while
    // the screen is in the background.
    if (isDevSettingsEnabled()) {
      devSettingsButton.setVisibility(View.VISIBLE);
    }
    devSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent goToDevSetIntent = new Intent(SettingsActivity.this, DeveloperSettingsActivity.class);
        startActivity(goToDevSetIntent);
      }
    });
    final ToggleButton tgbKeepScreenOn = findViewById(R.id.tgbKeepScreenOn);
    // Each toggle is initialised from its stored value and writes back on every change with apply.
    tgbKeepScreenOn.setChecked(prefs.getBoolean("keepScreenOn", false));
    tgbKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        prefsEditor.putBoolean("keepScreenOn", tgbKeepScreenOn.isChecked());
        prefsEditor.apply();
      }
    });
    final ToggleButton tgbButtonControl = findViewById(R.id.tgbButtonControl);
    tgbButtonControl.setChecked(prefs.getBoolean("sideButtonControls", false));
    tgbButtonControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        prefsEditor.putBoolean("sideButtonControls", tgbButtonControl.isChecked());
        prefsEditor.apply();
      }
    });
    final SeekBar skbVolume = findViewById(R.id.skbVolume);
    // Volume range is 0 to 20, default 10; every progress change is written.
    skbVolume.setMax(20);
    skbVolume.setProgress(prefs.getInt("volume", 10));
    skbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        prefsEditor.putInt("volume", skbVolume.getProgress());
        prefsEditor.apply();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    final Spinner spnLang = findViewById(R.id.spnLang);
    // From API 33 the spinner position comes from the app locale tags: "es" gives 2, else "en"
    // gives 1, else 0. "es" is tested first, so tags holding both select 2.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      String appLangTags = AppUtils.getAppLanguageTags(this).toLowerCase();
      if (appLangTags.contains("es")) {
        initialLang = 2;
        spnLang.setSelection(2);
      } else if (appLangTags.contains("en")){
        initialLang = 1;
        spnLang.setSelection(1);
      } else {
        initialLang = 0;
        spnLang.setSelection(0);
      }
    } else {
      int currentLang = prefs.getInt("lang", -1);
      // -1 means no language was ever stored and maps to position 0.
      if (currentLang == -1) {
        currentLang = 0;
      }
      initialLang = currentLang;
      spnLang.setSelection(currentLang);
    }
    spnLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // A callback reporting the position already shown does nothing, so only a real change of
        // language takes effect.
        if (initialLang != i) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppUtils.setAppLanguage(SettingsActivity.this, i);
          } else {
            prefsEditor.putInt("lang", i);
            prefsEditor.apply();
            Intent refreshIntent = new Intent(SettingsActivity.this, SettingsActivity.class);
            startActivity(refreshIntent);
            finish();
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    // From KitKat the system document actions replace the custom action strings when some activity
    // resolves them; otherwise the custom actions stay, and the checks at click time decide
    // between picker and clipboard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      createIntent.addCategory(Intent.CATEGORY_OPENABLE);
      createIntent.setType("text/*");
      if (createIntent.resolveActivity(getPackageManager()) != null) {
        createDocumentAction = Intent.ACTION_CREATE_DOCUMENT;
      }
      Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      openIntent.addCategory(Intent.CATEGORY_OPENABLE);
      openIntent.setType("text/*");
      if (openIntent.resolveActivity(getPackageManager()) != null) {
        openDocumentAction = Intent.ACTION_OPEN_DOCUMENT;
      }
    }

    Button btnExport = findViewById(R.id.btnExport);
    btnExport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        Intent createIntent = new Intent(createDocumentAction);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createIntent.setType("text/*");
        // Calendar months start at 0, hence the + 1; fields are not zero-padded.
        createIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fileName)
            + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
            + "-" + calendar.get(Calendar.DAY_OF_MONTH)
            + "_" + calendar.get(Calendar.HOUR_OF_DAY)
            + ":" + calendar.get(Calendar.MINUTE)
            + ":" + calendar.get(Calendar.SECOND) + ".csv");
        if (createIntent.resolveActivity(getPackageManager()) != null) {
          // Request code 2 makes onActivityResult write the CSV to the returned Uri.
          startActivityForResult(createIntent, 2);
        } else {
          showExportClipboardDialog();
        }
      }
    });
    Button btnImport = findViewById(R.id.btnImport);
    btnImport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Re-reads the stored total before checking the 256-board cap.
        boardCount = prefs.getInt("totalBoards", 1);
        if (boardCount < 256) {
          pickImportFile();
        } else {
          showGenericDialog(getString(R.string.fullMessage));
        }
      }
    });
    // Restores what onSaveInstanceState recorded: the loading dialog, the generic dialog by title,
    // and either clipboard prompt.
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean("dialog")) {
        progressDialog = new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.loadingFile).setCancelable(false).show();
      }
      dialogTitle = savedInstanceState.getString("genericDialog");
      if (dialogTitle != null) {
        showGenericDialog(dialogTitle);
      }
      if (savedInstanceState.getBoolean("exportClipboardDialog", false)) {
        showExportClipboardDialog();
      }
      if (savedInstanceState.getBoolean("importClipboardDialog", false)) {
        showImportClipboardDialog();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismissed here so the window is not left attached to a destroyed activity; the static
    // reference lets the next instance replace it.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Cleared only if still this instance, because another instance, such as the one started by
    // the language refresh, may have registered already.
    if (current == this) {
      current = null;
    }
  }

  @Override
  public void onResume () {
    super.onResume();
    if (devSettingsButton != null) {
      if (isDevSettingsEnabled()) {
        devSettingsButton.setVisibility(View.VISIBLE);
      } else {
        devSettingsButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Each visible dialog is dismissed and flagged so onCreate can rebuild it on the new instance.
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("dialog", isLoading);
    if (messageDialog != null && messageDialog.isShowing()) {
      messageDialog.dismiss();
      savedInstanceState.putString("genericDialog", dialogTitle);
    }
    if (exportClipboardDialog != null && exportClipboardDialog.isShowing()) {
      exportClipboardDialog.dismiss();
      savedInstanceState.putBoolean("exportClipboardDialog", true);
    }
    if (importClipboardDialog != null && importClipboardDialog.isShowing()) {
      importClipboardDialog.dismiss();
      savedInstanceState.putBoolean("importClipboardDialog", true);
    }
  }

  /**
   * Inner class, so it reads and writes the fields of the instance that started it.
   */
  @SuppressLint("StaticFieldLeak")
  private class SettingsImportTask extends AsyncTask<Uri, Void, Void> {

    /**
     * Appends boards after the existing ones, reading from the picked Uri or, when it is null,
     * from pendingClipboardText. importedCount ends as the number of boards added, or -1 if
     * opening the file or reading the lines fails.
     */
    protected Void readSettings(Uri... loadUris) {
      try {
        BufferedReader reader;
        InputStream is = null;
        ParcelFileDescriptor pfd = null;
        // A null Uri marks a clipboard import; only file imports open a descriptor and stream.
        Uri loadUri = loadUris[0];
        if (loadUri != null) {
          pfd = getContentResolver().openFileDescriptor(loadUri, "r");
          is = getContentResolver().openInputStream(loadUri);
          reader = new BufferedReader(new InputStreamReader(is));
        } else {
          reader = new BufferedReader(new StringReader(pendingClipboardText));
        }
        // Each line is parsed on its own: a header line sets j to its counter count, and each
        // later line uses up one slot by decrementing j. The header "Shop,1,0,2" stores board N
        // and sets j to 2; the next line is stored as counter 1, the one after as counter 0, and
        // then j is 0 and the following line is a header again.
        importedCount = 0;
        boolean firstLine = true;
        int j = 0;
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            try {
              // Stops at the next board header once 256 boards exist. The result dialog then
              // reports the cap.
              if (boardCount < 256 || !firstLine) {
                String[] cols = line.split(",");
                // Lines without exactly four columns are skipped; inside a board they still use up
                // a counter slot.
                if (cols.length == 4) {
                  boolean invalid = false;
                  if (firstLine) {
                    // Header: the unescaped name must be at most 17 characters, step and start
                    // must parse as BigDecimal, and the counter count as an int.
                    if (cols[0].replace("[comma]", ",").length() > 17) {
                      invalid = true;
                    } else {
                      try {
                        new BigDecimal(cols[1]);
                        new BigDecimal(cols[2]);
                        j = Integer.parseInt(cols[3]);
                      } catch (Exception e) {
                        invalid = true;
                      }
                    }
                  } else {
                    // Counter: name at most 17 characters, date at most 64, ticks a BigDecimal,
                    // and color an int.
                    if (cols[0].replace("[comma]", ",").length() > 17 || cols[3].length() > 64) {
                      invalid = true;
                    } else {
                      try {
                        new BigDecimal(cols[1]);
                        Integer.parseInt(cols[2]);
                      } catch (Exception e) {
                        invalid = true;
                      }
                    }
                    // Decremented even for an invalid counter line, so later lines keep their
                    // indices and the board still ends after counterTotal lines.
                    j--;
                  }
                  // Rejected header fields leave j at 0, so the next line is read as a header; a
                  // rejected counter line is left out and its index stays unset.
                  if (!invalid) {
                    if (firstLine) {
                      prefsEditor.putString("board" + boardCount, cols[0].replace("[comma]", ","));
                      prefsEditor.putString("step" + boardCount, cols[1]);
                      prefsEditor.putString("start" + boardCount, cols[2]);
                      prefsEditor.putInt("counterTotal" + boardCount, Integer.parseInt(cols[3]));
                      importedCount++;
                      boardCount++;
                      prefsEditor.putInt("totalBoards", boardCount);
                    } else {
                      // Counters go to the board just added, at index boardCount - 1.
                      prefsEditor.putString("counterName" + (boardCount - 1) + "," + j, cols[0].replace("[comma]", ","));
                      prefsEditor.putString("counterTicks" + (boardCount - 1) + "," + j, cols[1]);
                      prefsEditor.putInt("color" + (boardCount - 1) + "," + j, Integer.parseInt(cols[2]));
                      prefsEditor.putString("date" + (boardCount - 1) + "," + j, cols[3]);
                    }
                  }
                  // True once the counter slots are used up, so a header with count 0 is followed
                  // by another header.
                  firstLine = j == 0;
                } else {
                  if (!firstLine) {
                    j--;
                    firstLine = j == 0;
                  }
                }
              } else {
                break;
              }
            } catch (Exception ignored) { }
          }
          // commit writes synchronously on this background thread, so the data is stored before
          // the result handler calls recreate.
          prefsEditor.commit();
          reader.close();
        } catch (IOException e) {
          importedCount = -1;
        }
        // Only a file import has a stream and descriptor to close.
        if (is != null && pfd != null) {
          is.close();
          pfd.close();
        }
      } catch (IOException e) {
        importedCount = -1;
      }
      return null;
    }

    /**
     * Runs on the instance that should show the result. Positive counts get a plural message,
     * which reports the cap when the board total has reached 256; 0 gets the parse error and -1
     * the file error.
     */
    protected void showImportResult(Void result) {
      super.onPostExecute(result);
      pendingClipboardText = null;
      isLoading = false;
      if (importedCount > 0) {
        if (boardCount == 256) {
          showGenericDialog(String.format(getResources().getQuantityString(R.plurals.maxImport, importedCount), importedCount));
        } else {
          showGenericDialog(String.format(getResources().getQuantityString(R.plurals.imported, importedCount), importedCount));
        }
      } else if (importedCount == 0) {
        showGenericDialog(getString(R.string.errorParse));
      } else if (importedCount == -1) {
        showGenericDialog(getString(R.string.errorFile));
      }
      // recreate rebuilds the screen with the new boards; onSaveInstanceState records the result
      // dialog's title so it appears again, and onDestroy dismisses the loading dialog.
      recreate();
    }

    @Override
    protected Void doInBackground(Uri... loadUris) {
      // Runs off the main thread; all parsing and preference writes happen here.
      return readSettings(loadUris);
    }

    @Override
    protected void onPostExecute(Void result) {
      // After a rotation the instance that started the import is destroyed, so the one now on
      // screen shows the result. With none left, only the loading flag is cleared.
      if (current == SettingsActivity.this) {
        showImportResult(result);
      } else if (current != null) {
        // The counts live in the starting instance, so they are copied to the current one before a
        // task bound to it shows the result.
        current.importedCount = importedCount;
        current.boardCount = boardCount;
        current.new SettingsImportTask().showImportResult(result);
      } else {
        isLoading = false;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Set for clipboard imports too, so a rotation during one brings up the loading dialog.
      isLoading = true;
      if(pendingClipboardText == null) {
        progressDialog = new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.loadingFile).setCancelable(false).show();
      }
    }

  }

}
