package com.EVTARO.android.Tide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

public class Loader extends Activity {
	private enum AppState { APP_STARTING, APP_RUNNING, APP_STOPPED };
	private AppState appState;

	private final String TAG = "Loader";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";
	private final String TEXT_KEY = "TEXT_RESTORE";
	/**
	 * Holds the activity through a weak reference so a queued message does not keep a finished
	 * Loader alive. Messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<Loader> loader; 
		public MyHandler(Loader ldr) { loader = new WeakReference<Loader>(ldr); }
		@Override
		public void handleMessage(Message msg) {
			Loader ldr = loader.get();
			if (ldr != null) { ldr.handleMessage(msg); }
		}
	};
	
	private MyHandler mHandler;

	private int ui_phase;
	private TextView infoText;

  private ProgressBar pb;
	private ProgressBar pbspin;

	private int harmTotal;
	private DataLoaders.HarmonicsLoader hl;
	
	private Intent mainapp;
	private boolean mainapploaded;
	
  /**
   * Copies in 1 KB chunks until read() returns 0 or -1, then closes both the source and the
   * destination stream. The copy is written beside dst and renamed to it once complete, so a copy
   * cut short never stands as dst.
   */
  private void copyFile(InputStream src, File dst) throws IOException {
    File part = new File(dst.getPath() + ".part");
    OutputStream out = new FileOutputStream(part);
    byte[] buf = new byte[1024];
    int len;
    while ((len = src.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
    src.close();
    out.close();    
    part.renameTo(dst);
  }

	/**
	 * Clears the old IS_SET_ROOT_DIR and ROOT_DIR preferences. Sets Global.rootDir to
	 * <external>/Android/data/<package>/files when external storage exists and is mounted, or to
	 * the internal files dir otherwise. Reads Global.prefs, so onCreate must have created it
	 * first.
	 */
	private void setRootDir() {
		boolean isRootSet = Global.prefs.sp.getBoolean("IS_SET_ROOT_DIR", false);
		if (isRootSet) { 
			/*
			 * На всякий случай стираем старые настройки
			 */
			Global.prefs.spe.remove("IS_SET_ROOT_DIR"); 
			Global.prefs.spe.remove("ROOT_DIR");
			Global.prefs.spe.commit(); 
		} 
		/*
		 * Проверяем существует ли внешняя SD-card и доступна ли на запись
		 */
		String extSD = Environment.getExternalStorageDirectory().toString();
		String state = Environment.getExternalStorageState();
		File test = new File(extSD);
		// Both conditions are required: the directory must exist and the state must be
		// MEDIA_MOUNTED.
		boolean extSDok = (test.exists() && Environment.MEDIA_MOUNTED.equals(state)); 

		if (extSDok) {
			/*
			 * При необходимости - стереть старые каталоги
			 */
			String oldRootDir = new StringBuilder(extSD).append("/DGS").toString();
      // Deletes the whole <external>/DGS tree on every start where external storage is usable.
      removeOlds(oldRootDir);
      
			Global.rootDir = new StringBuilder(extSD).
					append("/Android/data/").
					append(this.getApplicationContext().getPackageName()).
					append("/files").toString();
		
			File rd = new File(Global.rootDir);
			if (!rd.exists()) rd.mkdirs();
		} else {
			/*
			 * Используем домашнюю папку программы
			 */
			Global.rootDir = this.getFilesDir().getPath();
		}
	}
	
  /**
   * Does nothing for a missing path or a plain file. Children are deleted before the directory
   * itself because File.delete() cannot remove a non-empty directory. Failed deletes are ignored.
   */
  private void DeleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
      for (String child : fileOrDirectory.list()) {
        File temp = new File(fileOrDirectory, child);
        if(temp.isDirectory())
          DeleteRecursive(temp);
        else
          temp.delete();
      }
      fileOrDirectory.delete();
    }
  }

  private void removeOlds(String dirName) {
    DeleteRecursive(new File(dirName));
  }
  
	/*
	 * Функция проверяет папки данных и создает их если их нет
	 */
	private void checkDirs() {
		// Must come first, because every folder name below is built from Global.rootDir.
		setRootDir();
    
		Global.shoreFolderName = new StringBuilder(Global.rootDir).append("/shoreline").toString();
		Global.tcdFolderName = new StringBuilder(Global.rootDir).append("/TCD").toString();
		Global.tempFolderName = new StringBuilder(Global.rootDir).append("/tmp").toString();
		Global.dbFolderName = new StringBuilder(Global.rootDir).append("/db").toString();

		File myShoreFolder = new File(Global.shoreFolderName);
		if (!myShoreFolder.exists()) myShoreFolder.mkdirs();
		
		File myTCDFolder = new File(Global.tcdFolderName);
		if (!myTCDFolder.exists()) myTCDFolder.mkdirs();

		File myTempFolder = new File(Global.tempFolderName);
		if (!myTempFolder.exists()) myTempFolder.mkdirs();
		
		File myDbFolder = new File(Global.dbFolderName);
		if (!myDbFolder.exists()) myDbFolder.mkdirs();
	}

	/*
	 * Функция проверяет наличие файлов данных harmonics.tcd и
	 * земли wvs43.dat, а также файла нулевого уровня.
	 * Если файлы данных не существуют, они копируются из ресурсов программы
	 */
	private void checkData() {
		// Requires checkDirs() to have set the folder names. Data files are copied from raw
		// resources only when absent, so an existing file is never replaced. A missing resource is
		// only printed, while an I/O error ends the process.
		Global.tcdFileName = new StringBuilder(Global.tcdFolderName).
				append("/harmonics.tcd").toString();
		
		Global.shoreFileName = new StringBuilder(Global.shoreFolderName).
				append("/wvs43.dat").toString();
		
		Global.dbFileName = new StringBuilder(Global.dbFolderName).
		append("/").append("dgstides.db").
		toString();
		
		try {
			File hFile = new File(Global.tcdFileName);
			if (!hFile.exists()) {
			  copyFile(this.getResources().openRawResource(R.raw.harmonics), hFile);
			}

			File sFile = new File(Global.shoreFileName);
			if (!sFile.exists()) {
			  copyFile(this.getResources().openRawResource(R.raw.shoreline), sFile);
			}
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		} 

		// The zero-level bitmap is optional. Global.zlBMP is set only when the file exists and is
		// a regular file.
		File zlFile = new File(new StringBuilder(Global.rootDir).append(Global.zeroLevelBMPFile).toString());
		if (zlFile.exists() && zlFile.isFile()) {
			Global.zlBMP = BitmapFactory.decodeFile(new StringBuilder(Global.rootDir).
					append(Global.zeroLevelBMPFile).toString());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		appState = AppState.APP_STARTING;
		ui_phase = 0;
		// -1 marks the progress total as not yet known. Message 402 relies on it to fetch the
		// total once.
		harmTotal = -1;
		mainapploaded = false;

		pbspin = (ProgressBar) findViewById(R.id.loaderPBSpin);
		pb = (ProgressBar) findViewById(R.id.loaderPB);
		infoText = (TextView) findViewById(R.id.loadingTextView);

		Global.JUST_STARTED = false;

		/*
		 * Обработчик загрузчика гармоник
		 */
		Logger.log(TAG+".onCreate","Creating handler");
		mHandler = new MyHandler(this);

		Logger.log(TAG+".onCreate","PowerMgr.Lock");
		// This lock is released in onDestroy only if the main activity was never started.
		PowerMgr.lock(getApplicationContext());

		Logger.log(TAG+".onCrerate","Global setContext and getResources");
		Global.setContext(getApplicationContext());
		Global.setResources(getResources());

		Logger.log(TAG+".onCreate","Creating preferences");
		Global.prefs = new Preferences(this);

		Logger.log(TAG+".onCreate","getLastKnownLocation");
		Global.GPS.location = GPSPosition.getLastKnownLocation(this);

		Logger.log(TAG+".onCreate","Creating main app intent");
		mainapp = new Intent(this, DGSTide.class);
		// Forwards the restore extras unchanged so DGSTide can rebuild its last state.
		mainapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
				if (extras.containsKey(ACT_KEY)) {
					mainapp.putExtra(ACT_KEY, extras.getString(ACT_KEY));
				}
				if (extras.containsKey(LAST_GRAPH)) {
					mainapp.putExtra(LAST_GRAPH, extras.getString(LAST_GRAPH));
				}
				if (extras.containsKey(TEXT_KEY)) {
					mainapp.putExtra(TEXT_KEY, extras.getString(TEXT_KEY));
				}
		}
	}
	
	/**
	 * Message codes: 401 sets the bar maximum from arg1, 402 sets progress from arg1, 403 moves to
	 * the next stage, and 404 fills the bar and then posts 1. 400 means the station header has
	 * been read. 1 starts DGSTide.
	 */
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case Global.MSG.MSG_HARMONICS_DONE:
			pb.setProgress(harmTotal);
			mHandler.sendEmptyMessage(Global.MSG.RUN_MAIN_APP);
			break;
		case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE: 
			/* 
			 * Сообщение переход на следующую стадию загрузки гармоник
			 */
			ui_phase++;
			setInfoText(ui_phase);
			break;
		case Global.MSG.MSG_HARMONICS_PROGRESS: 
			/*
			 * Сообщение о прогрессе загрузки гармоник
			 */
			if (harmTotal == -1) {
				harmTotal = Global.Loaders.getHarmonicsLoader().getProgressTotal();
				ui_phase = Global.Loaders.getHarmonicsLoader().getProgressStage();
				pb.setMax(harmTotal);
				setInfoText(ui_phase);
			}
			pb.setProgress(msg.arg1);
			break;
		case Global.MSG.MSG_HARMONICS_TOTAL:
			/*
			 * Загрузчик инициализирован - получаем минимальное и максимальное
			 * значение для индикатора загрузки.
			 */
			harmTotal = msg.arg1;
			pb.setMax(harmTotal);
			setInfoText(ui_phase);
			break;
		case Global.MSG.MSG_HARMONICS_HEAD_READED:
			/*
			 * Заголовок с описаниями станций прочитан.
			 */
			Logger.log(TAG,"Harmonics head readed.");
			// When the database already holds a station record, the main activity can start
			// without waiting for the rest of the load.
			if (Global.selectedStation.dbStationRef != -1) { 
				Logger.log(TAG,"dbStation has station record.");

				// Отключаем обработчик загрузчика гармоник.
				Logger.log(TAG,"Clearing Harmonics handler.");
				// Detaches the loader first so it stops posting to an activity that is about to
				// finish.
				if (hl!=null) hl.setHandler(null);

				appState = AppState.APP_RUNNING;
				Logger.log(TAG, "Starting main activity. AppState = "+appState);
				// Set before finish() so onDestroy leaves the wake lock, the loader and the
				// globals for DGSTide.
				mainapploaded = true;
				
				startActivity(mainapp);
				
				finish();
			} else {
				Logger.log(TAG,"dbStation has no station record.");
				Logger.log(TAG,"Showing progress bar.");
				// Swaps the spinner for the determinate bar, which 401 and 402 then drive.
				pbspin.setVisibility(View.GONE);
				pb.setVisibility(View.VISIBLE);
				
				Logger.log(TAG,"Continuing Harmonics load.");
				Global.Loaders.getHarmonicsLoader().continueWork();
			}
			break;
		case Global.MSG.RUN_MAIN_APP:
			/*
			 * Главное окно программы можно загружать...
			 */
			appState = AppState.APP_RUNNING;
			Logger.log(TAG, "Starting main activity. AppState = "+appState);

			startActivity(mainapp);
			mainapploaded = true;
			
			finish();
			break;
		}
	}
	
	/**
	 * Runs after onCreate, so Global.prefs exists when checkDirs() reads it. Folders are checked
	 * before data, and the TCD file is opened read-only into Global.rafTCDfile once, as the
	 * harmonics loader keeps reading the handle it was given. If the file is missing, the activity
	 * finishes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Logger.log(TAG + ".onStart","checkDirs()");
		checkDirs();  // Проверка папок в памяти.
		
		Logger.log(TAG + ".onStart","checkData()");
		checkData(); // Проверка файлов с данными.

		try {
			if (Global.rafTCDfile == null)
				Global.rafTCDfile = new RandomAccessFile(new File(Global.tcdFileName),"r");
		} catch (FileNotFoundException e) {
			finish();
			return;
		}
		
		/*
		 * Попытка прочитать записи о станциях из БД. Если ничего не прочитается - значит
		 * загрузчик гармоник еще не закончил заполнение БД и надо ждать.
		 */
		Global.selectedStation.dbStationRef = dbStation.getInstance(getApplicationContext()).getStationRecordNumber();
	}

  @Override
  public void onPause() {
    Logger.log(TAG, "onPause();");
    
    // Pauses the loader only while still starting. Once DGSTide has been launched, the loader is
    // left running.
    if (hl!=null && (appState==AppState.APP_STARTING))  {
      Logger.log(TAG, "Pausing loader thread. AppState = "+appState);
      hl.pause();
    }

    super.onPause();
  }

	@Override
	public void onResume() {
	  super.onResume();

	  // ================== Контроль Гармоник и состояние окна ==========================
	  
	  Logger.log(TAG, "onResume();");
	  
	  // On the first resume hl is null, so the loader is fetched and given this handler. Later
	  // resumes only continue it.
	  if ((hl!=null)  && (appState==AppState.APP_STARTING)) {
	    Logger.log(TAG, "Resuming loader. Continuing loader thread.");
	    hl.continueWork();
	  } else {
	   /*
	    * Получить и сконтролировать доступность загрузчика гармоник
	    */
	    Logger.log(TAG+".onCreate","getHarmonicsLoader()");
	    hl = Global.Loaders.getHarmonicsLoader();
	    if (hl == null) {
	      Logger.log(TAG+".onCreate","getHarmonicsLoader() == null. Finishing!");
	      finish();
	      return;
	    } 
	    /*
	     * Установим того кому отписываться о прогрессе.
	     */
	    Logger.log(TAG+".onCreate","hermonics loader - set handler");
	    hl.setHandler(mHandler);
	  }
	}

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    
    finish();   // Если нажали Назад - убиваем окно загрузки.
  }
	
	@Override
	public void onStop() {
	  super.onStop();
	  Logger.log(TAG, "onStop();");

	}

	@Override
	public void onDestroy() {
	  Logger.log(TAG, "onDestroy();");

		// If DGSTide was started, it keeps the lock, the loader and the globals. Otherwise
		// everything is torn down here.
		if (!mainapploaded) {
		  PowerMgr.unlock();

		  /*
		   * Убиваем загрузчик гармоник
		   */
		  if (hl!=null) { hl.setHandler(null); hl.stop(); hl = null; }

		  /*
		   * Корректно уничтожаем объекты...
		   */
		  Global.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Only stages 0 and 1 change the text. Any other value leaves it as it is.
	 */
	public void setInfoText(int stage) {
		switch (stage) {
		case 0:
			infoText.setText(Global.getRString(R.string.strStage1Loading));
			break;
		case 1:
			infoText.setText(Global.getRString(R.string.strStage2Loading));
			break;
		}
	}
}
