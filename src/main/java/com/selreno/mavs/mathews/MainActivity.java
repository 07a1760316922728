/*
 * Runs a field-survey tablet app as one activity that builds every screen in code: sign-in, a
 * readiness home, an offline parcel map, parcel search, a per-parcel work screen with PDF markup,
 * photos and observations, and a sync manager. Screens replace one another through setContentView,
 * and fields hold the open draft, its input widgets, and the live PDF and map views until the
 * clear and close methods release them. Disk and network work runs on two single-thread executors,
 * and results come back to the UI thread through a main-looper Handler. A parcel goes from a map
 * tap to a draft on the work screen, through saves of markup, flattened PDF and metadata, to
 * Finish, which queues it for upload by manual sync or Daily Update.
 */
package com.selreno.mavs.mathews;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing LocationListener lets startLocationUpdates register the activity itself, so GPS and
 * network fixes arrive in onLocationChanged and flow into the map and the open draft.
 */
public final class MainActivity extends Activity implements LocationListener {
  /**
   * The parcels list starts empty and is replaced as a whole by each online or cached load. Its
   * records are also changed in place, by Finish and by the server status overlay, and the map is
   * handed this same list. The project stays null until a load or a camera-draft recovery sets it.
   */
  private Models.Project project; private List<Models.ParcelRecord> parcels=new ArrayList<>();
  /**
   * statusBar points at whichever status TextView the current screen created, so setStatus and
   * finished background tasks write to the most recent one. statusStore tracks per-parcel pending
   * state that syncManager and the local-work priority checks read.
   */
  private SupabaseClient supabase; private SyncManager syncManager; private LocalStatusStore statusStore; private ConnectivityManager.NetworkCallback networkCallback; private TextView statusBar;
  /**
   * syncInProgress gates manual sync, Daily Update and status refresh, and is set and cleared on
   * the UI thread. The active* widget fields belong to the current parcel work screen and are null
   * when it is closed. pdfSaveInProgress rejects overlapping PDF saves, and lastMapViewState keeps
   * the map viewport across rebuilds. activePdfMode is "property", "new_construction" or
   * "mobile_home", and it picks both the markup file and the output PDF.
   */
  private boolean syncInProgress; private boolean autoSyncRunning; private boolean locationUpdatesStarted; private Models.SubmissionDraft activeDraft; private EditText activeNotes; private CheckBox activeVacant, activePosted; private Button activeAtHomeYes, activeAtHomeNo; private MapCanvasView activeMapView; private PdfMarkupView activePdfView; private TextView activePdfPageStatus; private Location lastLocation; private boolean parcelWorkScreenActive; private boolean pdfSaveInProgress; private MapCanvasView.ViewState lastMapViewState; private String activePdfMode="property";
  /**
   * executor runs loads, PDF saves, stats refreshes and the sync-details load one at a time, in
   * the order submitted. syncExecutor is separate so a long upload does not hold up local saves.
   * main posts results back to the UI thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(); private final ExecutorService syncExecutor=Executors.newSingleThreadExecutor(); private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * userRegions comes from the last project load or cache load, and it is copied into every draft
   * when the work screen opens and on each field persist.
   */
  private SecureTokenStore tokenStore; private final LocalPackageManager packageManager=new LocalPackageManager(); private final LocalWorkStore workStore=new LocalWorkStore(); private final LocalParcelCache parcelCache=new LocalParcelCache(); private final CameraManager cameraManager=new CameraManager(); private List<String> userRegions=new ArrayList<>();

  /**
   * The order matters here. The crash reporter is installed first so later failures are recorded,
   * and the token store comes before the server client that reads the session from it. The status
   * store and sync manager need that client. The location calls return quietly until permission is
   * granted, and the permission result handler retries them. A saved session sends the user
   * straight to the home screen.
   */
  @Override protected void onCreate(Bundle s){super.onCreate(s);CrashReporter.install(this);CrashReporter.logAction("app-create");tokenStore=new SecureTokenStore(this);supabase=new SupabaseClient(tokenStore);supabase.setOnlineProvider(this::isOnline);statusStore=new LocalStatusStore(this);syncManager=new SyncManager(supabase,workStore,statusStore);requestCorePermissions();captureLastKnownLocation();startLocationUpdates();registerNetworkAutoSync();if(supabase.hasSession())showHome();else showLogin();}
  /**
   * startLocationUpdates returns early when updates are already registered, so repeated resumes do
   * not stack listeners. The stats refresh runs without a toast.
   */
  @Override protected void onResume(){super.onResume();captureLastKnownLocation();startLocationUpdates();refreshReturnedWorkStatsAsync(false);}
  /**
   * Draft fields and markup are written before super.onPause, while the work-screen widgets and
   * PDF view still hold the user's edits.
   */
  @Override protected void onPause(){saveActiveParcelWorkForLifecyclePause();super.onPause();}
  /**
   * Closing the map first records its viewport. shutdownNow interrupts running tasks and drops
   * queued ones, so a PDF save or sync still pending at this point does not complete. The status
   * store is closed last because the earlier steps may still use it.
   */
  @Override protected void onDestroy(){stopLocationUpdates();unregisterNetworkAutoSync();closeActiveParcelScreen();closeActiveMapScreen();executor.shutdownNow();syncExecutor.shutdownNow();if(statusStore!=null)statusStore.close();super.onDestroy();}
  /**
   * From the work screen, Back goes through the unsaved-changes check, which may show a dialog
   * instead of leaving. From the map it returns to readiness, and elsewhere it falls back to the
   * default, which finishes the activity.
   */
  @Override public void onBackPressed(){if(parcelWorkScreenActive){leaveParcelWorkToMap();return;}if(activeMapView!=null){showHome();return;}super.onBackPressed();}
  /**
   * Code 1001 matches the request in requestCorePermissions. The grant results are not inspected
   * because both location methods check the permission themselves and do nothing without it.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==1001){captureLastKnownLocation();startLocationUpdates();}}
  /**
   * The draft is found before the capture is checked, because the activity may have been recreated
   * while the camera app was open. A result counts only with RESULT_OK and a file starting with
   * the JPEG marker. The path is added once, so a result delivered again does not duplicate it. On
   * success the metadata is saved, the pending capture cleared, and the work screen rebuilt before
   * the dialog opens. On failure only a non-JPEG or truncated file is deleted, so a valid JPEG
   * returned with a non-OK result stays on disk.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==CameraManager.REQUEST_CAPTURE_PHOTO){Models.SubmissionDraft cameraDraft=draftForCameraResult();File pending=cameraManager.pendingPhoto(this);if(resultCode==Activity.RESULT_OK&&isValidJpegCapture(pending)){activeDraft=cameraDraft;if(activeDraft!=null&&!draftHasPhoto(activeDraft,pending))activeDraft.photos.add(pending);if(activeDraft==null){cameraManager.clearPendingCapture(this);toast("Camera returned a photo, but the parcel draft could not be recovered.");return;}workStore.saveDraftMetadata(activeDraft,"draft");cameraManager.clearPendingCapture(this);toast("Photo saved locally: "+pending.getName());showWorkScreen(activeDraft.parcel,activeDraft);showPhotoSavedActions(pending);}else{deleteBadPhotoCapture(pending);cameraManager.clearPendingCapture(this);toast("Camera cancelled or photo not saved.");}}}
  /**
   * The in-memory draft is reused only when the pending metadata file sits directly inside that
   * draft's folder. In every other case, including no active draft, the draft is rebuilt from the
   * metadata on disk.
   */
  private Models.SubmissionDraft draftForCameraResult(){File metadataFile=cameraManager.pendingDraftMetadata(this);if(metadataFile!=null&&activeDraft!=null&&metadataFile.getParentFile()!=null&&metadataFile.getParentFile().equals(activeDraft.folder))return activeDraft;return recoverDraftForCameraResult();}
  /**
   * Returns null when there is no pending metadata file or it cannot be parsed, and logs the path
   * and error instead of throwing. With no parcels in memory (the activity was recreated) the local
   * dataset is loaded first. If no project is loaded, or the loaded one has a different id,
   * a placeholder project is built from the metadata's project_id and stored in the project field
   * as a side effect.
   */
  private Models.SubmissionDraft recoverDraftForCameraResult(){File metadataFile=cameraManager.pendingDraftMetadata(this);if(metadataFile==null||!metadataFile.isFile())return null;try{if(parcels.isEmpty())ensureCachedProjectLoadedForRefresh();JSONObject meta=new JSONObject(new String(Files.readAllBytes(metadataFile.toPath()),StandardCharsets.UTF_8));Models.Project recoveredProject=project;if(recoveredProject==null||!recoveredProject.id.equals(meta.optString("project_id")))recoveredProject=new Models.Project(meta.optString("project_id"),"Prince George","Prince George");project=recoveredProject;Models.ParcelRecord recoveredParcel=findParcelForRecoveredDraft(meta);return workStore.loadDraftFromMetadata(recoveredProject,recoveredParcel,metadataFile);}catch(Exception e){workStore.appendLog("camera-draft-recovery-failed "+metadataFile.getAbsolutePath()+" "+e.getMessage());return null;}}
  /**
   * A parcel matches on either the row id or the parcel id. With no match, a placeholder record is
   * returned with blank owner and address and zero coordinates, so the draft can still load.
   * openDirectionsToParcel rejects those zero coordinates.
   */
  private Models.ParcelRecord findParcelForRecoveredDraft(JSONObject meta){String parcelRowId=meta.optString("parcel_row_id","");String parcelId=meta.optString("parcel_id","");for(Models.ParcelRecord parcel:parcels)if(parcel.id.equals(parcelRowId)||parcel.parcelId.equals(parcelId))return parcel;return new Models.ParcelRecord(parcelRowId,parcelId,"","",0,0,null);}
  /**
   * Paths are compared as absolute strings, so two File objects naming the same path count as the
   * same photo.
   */
  private boolean draftHasPhoto(Models.SubmissionDraft draft,File photo){if(draft==null||photo==null)return false;String path=photo.getAbsolutePath();for(File existing:draft.photos)if(existing!=null&&existing.getAbsolutePath().equals(path))return true;return false;}
  // JPEG files start with the bytes FF D8 FF.
  private boolean isValidJpegCapture(File file){if(file==null||!file.isFile()||file.length()<3)return false;byte[]header=new byte[3];try(FileInputStream in=new FileInputStream(file)){int read=in.read(header);return read==3&&(header[0]&0xFF)==0xFF&&(header[1]&0xFF)==0xD8&&(header[2]&0xFF)==0xFF;}catch(Exception ignored){return false;}}
  /**
   * A file shorter than three bytes, or one without the JPEG header, is removed. For example, a
   * 0-byte file left behind by a cancelled camera is deleted, while a complete JPEG is kept.
   */
  private void deleteBadPhotoCapture(File file){if(file!=null&&file.isFile()&&!isValidJpegCapture(file))file.delete();}
  /**
   * "Take another photo" writes the fields and saves any open PDF without a toast. It starts the
   * camera only if that save succeeded, so the ink is on disk before the camera takes over.
   * "Continue parcel" just closes the dialog, because the caller has already rebuilt the work
   * screen.
   */
  private void showPhotoSavedActions(File photo){if(activeDraft==null||photo==null)return;new AlertDialog.Builder(this).setTitle("Photo saved").setMessage(photo.getName()).setPositiveButton("Take another photo",(dialog,which)->{try{persistActiveDraftFields();saveCurrentPdfIfOpenAsync(false,saved->{if(saved)cameraManager.captureRearCamera(this,activeDraft);});}catch(Exception e){toast(e.getMessage());}}).setNegativeButton("Continue parcel",null).setNeutralButton("View photo",(dialog,which)->showPhotoFullScreen(photo)).show();}

  /**
   * Any map or parcel screen is released before the login form replaces it. Sign-in runs on the
   * background executor, and only the email is trimmed. On an exception, background() shows the
   * error and leaves the form in place. On success the home screen loads.
   */
  private void showLogin(){closeActiveMapScreen();clearActiveParcelScreen();LinearLayout root=baseRoot();TextView title=title("MAVS Prince George Field"),message=body("Native Android field app. Uses local Prince George package files and syncs returned work to the Fieldstone Appraisal admin portal.");TextView warning=warning("Sign in once while online before field use. Offline relaunch uses the local Prince George package only after this tablet has a saved session. Do not log out before leaving the office.");EditText email=input("Email");EditText password=input("Password");password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);Button signIn=primary("Sign in");signIn.setOnClickListener(v->background(()->{supabase.signIn(email.getText().toString().trim(),password.getText().toString());return true;},ok->showHome()));root.addView(title);root.addView(message);root.addView(warning);root.addView(email);root.addView(password);root.addView(signIn);setContentView(root);}
  private void showHome(){
    closeActiveMapScreen();
    clearActiveParcelScreen();
    // A placeholder status shows at once. The quick package status is then computed off the UI
    // thread, and renderHome replaces the whole screen when it arrives.
    LinearLayout root=baseRoot();statusBar=status("Loading cached Prince George package status...");root.addView(title("Field readiness"));root.addView(body("Using the last saved package validation. Tap Validate Field Package after copying or changing SD-card data."));
    setContentView(withFixedStatus(statusBar,root));
    background(()->packageManager.quickPackageStatus(),this::renderHome);}
  /**
   * This path calls validatePackage, the slower full check, instead of quickPackageStatus, and
   * then renders the same home screen with its result.
   */
  private void runFullPackageValidation(){LinearLayout root=baseRoot();statusBar=status("Running full package validation...");root.addView(title("Validating field package"));root.addView(body("Checking MBTiles, templates, storage, parcel PDF coverage, and rebuilding pdf-index.json. Run this after copying a new data package, not every parcel."));setContentView(withFixedStatus(statusBar,root));background(()->packageManager.validatePackage(),this::renderHome);}
  /**
   * The stats refresh starts in the background, so the pending counts shown here and passed to the
   * crash prompt come from the previous refresh. Both map buttons are disabled and dimmed to 45%
   * alpha when not ready, and their handlers check readiness again before opening. The all-files
   * warning appears only on Android 11 and above when that access is missing.
   */
  private void renderHome(Models.PackageStatus st){refreshReturnedWorkStatsAsync(false);boolean ready=fieldReady(st);LinearLayout root=baseRoot();statusBar=status(ready?"READY TO WORK - package and tablet checks passed":"NOT READY FOR FIELD - "+readinessProblem(st));CrashReporter.maybeShowCrashPrompt(this,cachedWorkStats.pendingSyncCount);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&!Environment.isExternalStorageManager()){TextView warning=warning("All files access is not granted. For the visible /MAVS/PrinceGeorge folder workflow, grant file access before field use.");Button allFiles=secondary("Grant file access");allFiles.setOnClickListener(v->openAllFilesAccessSettings());root.addView(warning);root.addView(allFiles);}root.addView(title("Field readiness"));root.addView(packageSummary(st));Button validate=secondary("Validate Field Package");validate.setOnClickListener(v->runFullPackageValidation());Button loadMathews=primary("Select Prince George project");loadMathews.setOnClickListener(v->loadProjectAndParcels());Button showMap=primary("Open parcel map");showMap.setEnabled(ready);showMap.setAlpha(ready?1f:0.45f);showMap.setOnClickListener(v->{if(!ready){toast("Not ready for field use: "+readinessProblem(st));return;}openFieldMapFromHome();});Button showCachedMap=secondary("Open cached field map");showCachedMap.setEnabled(ready);showCachedMap.setAlpha(ready?1f:0.45f);showCachedMap.setOnClickListener(v->{if(!ready){toast("Not ready for field use: "+readinessProblem(st));return;}loadCachedProjectAndParcels();});Button sync=primary("Sync Pending Work");sync.setOnClickListener(v->runSync());Button dailyUpdate=primary("Daily Update");dailyUpdate.setOnClickListener(v->runDailyUpdate());Button syncDetails=secondary("Sync details");syncDetails.setOnClickListener(v->showSyncScreen());Button sendReport=secondary("Send support report");sendReport.setOnClickListener(v->CrashReporter.shareSupportReport(this,cachedWorkStats.pendingSyncCount));Button logout=secondary("Logout");logout.setOnClickListener(v->{tokenStore.clear();showLogin();});root.addView(validate);root.addView(loadMathews);root.addView(showMap);root.addView(showCachedMap);root.addView(sync);root.addView(dailyUpdate);root.addView(syncDetails);root.addView(sendReport);root.addView(logout);root.addView(body("Expected package folder: "+AppConfig.packageRoot().getAbsolutePath()));root.addView(body("The app also scans removable storage under /storage/*/MAVS/PrinceGeorge for SD-card package installs."));root.addView(body("Local parcel cache: "+parcelCache.summary()));root.addView(body("Quick-start mode: no assignments required. Region is a soft/default grouping only."));
    setContentView(withFixedStatus(statusBar,root));
  }

  /**
   * When nothing is loaded yet, it loads from the server when online and from the local cache
   * otherwise, then returns. Those loaders open the map themselves only if the readiness check
   * passes.
   */
  private void openFieldMapFromHome(){if(parcels.isEmpty()){if(isOnline()) loadProjectAndParcels();else loadCachedProjectAndParcels();return;}showMap();}

  /**
   * Most lines render a flag as yes or no through yesNo. The final badge calls fieldReady and
   * readinessProblem, so it matches the home status bar.
   */
  private View packageSummary(Models.PackageStatus st){LinearLayout card=card();card.addView(body("App version: 2026.10.02.1-pg"));card.addView(body("Tiles: "+yesNo(st.tilesFound)+" - prince_george_va_51149_z14_z18_aerials.mbtiles"));card.addView(body("Manifest: "+yesNo(st.manifestFound)+" - manifest.json"));card.addView(body("Record-card PDFs: "+st.pdfCount));card.addView(body("Empty/bad PDFs: "+st.emptyPdfCount));card.addView(body("Missing parcel PDFs: "+st.missingPdfCount+(st.missingPdfExamples.isEmpty()?"":" - "+st.missingPdfExamples)));card.addView(body("New construction form: "+yesNo(st.newConstructionFound)));card.addView(body("Mobile home form: "+yesNo(st.mobileHomeFound)));card.addView(body("Write test: "+yesNo(st.writeTestPassed)));card.addView(body("Free storage: "+LocalPackageManager.humanBytes(st.freeBytes)));card.addView(body("Checksum: "+yesNo(st.checksumOk)));card.addView(body("Package root: "+AppConfig.packageRoot().getAbsolutePath()));card.addView(body("Parcel dataset: "+parcelDatasetStatus()));card.addView(body("All files access: "+yesNo(allFilesAccessGranted())));card.addView(body("Camera permission: "+yesNo(cameraPermissionGranted())));card.addView(body("Camera hardware: "+yesNo(cameraHardwareAvailable())));card.addView(body("Camera capture app: "+yesNo(cameraCaptureAvailable())));card.addView(body("GPS permission: "+yesNo(gpsPermissionGranted())));card.addView(body("GPS hardware: "+yesNo(gpsHardwareAvailable())));card.addView(body("GPS provider enabled: "+yesNo(gpsProviderEnabled())));card.addView(body("GPS/location enabled: "+yesNo(gpsEnabled())));card.addView(body("Pending sync: "+cachedWorkStats.pendingSyncCount));card.addView(body("Sync status: "+cachedSyncStatusSummary));card.addView(fieldReady(st)?success("READY TO WORK"):warning("NOT READY FOR FIELD - "+readinessProblem(st)));return card;}
  /**
   * A summary is shown when either a saved cache or a packaged dataset exists. Otherwise it shows
   * guidance for getting parcel data onto the tablet.
   */
  private String parcelDatasetStatus(){return (parcelCache.hasCache()||parcelCache.hasPackageDataset())?parcelCache.summary():"No parcel dataset available yet. Load from Supabase once or add parcels-package.json to the data package.";}
  /**
   * Every package, parcel-count, storage, camera and GPS condition must pass. The checks run in
   * the same order as readinessProblem, so the message names the first one that fails.
   */
  private boolean fieldReady(Models.PackageStatus st){return st.ready()&&parcelDataReadyForField()&&allFilesAccessGranted()&&cameraPermissionGranted()&&cameraHardwareAvailable()&&cameraCaptureAvailable()&&gpsPermissionGranted()&&gpsHardwareAvailable()&&gpsProviderEnabled()&&gpsEnabled();}
  /**
   * The count must reach AppConfig.MIN_PARCEL_DATASET_COUNT.
   */
  private boolean parcelDataReadyForField(){int count=parcelDatasetCountForField();return count>=AppConfig.MIN_PARCEL_DATASET_COUNT;}
  /**
   * It takes the larger of the in-memory list size and the cache's usable count. For example, 0
   * loaded and 2400 cached gives 2400, so the tablet can be ready before any parcels are loaded
   * this session.
   */
  private int parcelDatasetCountForField(){int count=parcels==null?0:parcels.size();if(parcelCache!=null)count=Math.max(count,parcelCache.usableDatasetParcelCount());return count;}
  /**
   * It walks the conditions in the same order as fieldReady and returns the text for the first one
   * that fails. A loaded count of zero gets load instructions, and a nonzero count gets the
   * incomplete-dataset message.
   */
  private String readinessProblem(Models.PackageStatus st){if(!st.ready())return st.message;if(!parcelDataReadyForField()){int loaded=parcelDatasetCountForField();return loaded<=0?"Load parcels from Supabase once or add parcels-package.json to the data package.":"Parcel dataset incomplete: found "+loaded+", expected at least 2300.";}if(!allFilesAccessGranted())return "grant all-files access for /MAVS/PrinceGeorge.";if(!cameraPermissionGranted())return "grant camera permission.";if(!cameraHardwareAvailable())return "tablet has no rear camera available for field photos.";if(!cameraCaptureAvailable())return "camera capture app is unavailable.";if(!gpsPermissionGranted())return "grant GPS permission.";if(!gpsHardwareAvailable())return "tablet has no GPS hardware available for offline field location.";if(!gpsProviderEnabled())return "turn on tablet GPS/location provider.";if(!gpsEnabled())return "turn on tablet location/GPS.";return "unknown readiness issue.";}
  /**
   * Before Android 11 there is no all-files access permission, so older devices count as granted.
   */
  private boolean allFilesAccessGranted(){return Build.VERSION.SDK_INT<Build.VERSION_CODES.R||Environment.isExternalStorageManager();}
  /**
   * It first opens the app-specific settings page using a package: URI. If that page is
   * unavailable it falls back to the general list, and if both fail it shows a toast.
   */
  private void openAllFilesAccessSettings(){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;try{Intent intent=new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);intent.setData(Uri.parse("package:"+getPackageName()));startActivity(intent);}catch(Exception first){try{startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));}catch(Exception second){toast("Unable to open Android file access settings: "+second.getMessage());}}}
  private boolean cameraPermissionGranted(){return checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;}
  private boolean cameraHardwareAvailable(){try{return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);}catch(Exception ignored){return false;}}
  /**
   * A null resolveActivity result means no installed app handles ACTION_IMAGE_CAPTURE, so the
   * camera flow could not start.
   */
  private boolean cameraCaptureAvailable(){try{return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(getPackageManager())!=null;}catch(Exception ignored){return false;}}
  private boolean gpsPermissionGranted(){return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
  private boolean gpsHardwareAvailable(){try{return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);}catch(Exception ignored){return false;}}
  /**
   * This check requires the GPS provider itself. gpsEnabled below also accepts the network
   * provider.
   */
  private boolean gpsProviderEnabled(){try{LocationManager lm=(LocationManager) getSystemService(LOCATION_SERVICE);return lm!=null&&lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ignored){return false;}}
  private boolean gpsEnabled(){try{LocationManager lm=(LocationManager) getSystemService(LOCATION_SERVICE);return lm!=null&&(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)||lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));}catch(Exception ignored){return false;}}
  private void loadProjectAndParcels(){showProjectSelection();}
  /**
   * Zero visible projects shows a toast and leaves the screen as it is. Exactly one loads directly
   * without a picker. Several build a button per project, plus offline-cache and back buttons.
   */
  private void showProjectSelection(){clearActiveParcelScreen();setStatus("Loading Prince George projects...");background(()->supabase.loadMathewsProjects(),projects->{if(projects.isEmpty()){toast("No Prince George projects visible for this user.");return;}if(projects.size()==1){loadSelectedProjectAndParcels(projects.get(0));return;}LinearLayout root=baseRoot();statusBar=status("Select Prince George project - "+projects.size()+" available");root.addView(title("Select Prince George project"));root.addView(body("Choose the project this tablet should work. Parcel data will be cached locally after loading."));for(Models.Project p:projects){Button project=primary(p.name+" - "+p.county);project.setOnClickListener(v->loadSelectedProjectAndParcels(p));root.addView(project);}Button cached=secondary("Use local parcel cache offline");cached.setOnClickListener(v->loadCachedProjectAndParcels());root.addView(cached);Button back=secondary("Back to readiness");back.setOnClickListener(v->showHome());root.addView(back);setContentView(withFixedStatus(statusBar,root));});}
  private void loadSelectedProjectAndParcels(Models.Project selectedProject){
    setStatus("Loading parcels for "+selectedProject.name+"...");
    // On the worker thread, parcels and regions are fetched and written to the cache before the
    // activity fields are assigned, so an exception in any step leaves the previous project and
    // parcels in place. Readiness is then checked again with a fresh quick status. If it fails,
    // the home screen shows the reason instead of the map.
    background(()->{List<Models.ParcelRecord> loadedParcels=supabase.loadParcels(selectedProject);List<String> loadedRegions=supabase.loadUserRegions(selectedProject);parcelCache.save(selectedProject,loadedParcels,loadedRegions);project=selectedProject;parcels=loadedParcels;userRegions=loadedRegions;return new ProjectLoadResult("Online load complete: "+parcels.size()+" parcels cached for offline relaunch",packageManager.quickPackageStatus());},result->{Models.PackageStatus st=result.packageStatus;if(!fieldReady(st)){setStatus("Parcel cache loaded, but NOT READY FOR FIELD - "+readinessProblem(st));renderHome(st);return;}setStatus("Ready to work - "+result.message);showMap();});
  }
  private void loadCachedProjectAndParcels(){
    // willLoadPackagedDataset is asked before load() so the message can say whether the packaged
    // dataset or the saved cache supplied the parcels. After that, the same readiness gate as the
    // online load decides between the map and the home screen.
    background(()->{boolean packagedDataset=parcelCache.willLoadPackagedDataset();Models.ParcelDataset dataset=parcelCache.load();project=dataset.project;parcels=dataset.parcels;userRegions=dataset.userRegions;return new ProjectLoadResult((packagedDataset?"Packaged parcel dataset loaded":"Offline parcel cache loaded")+": "+parcels.size()+" parcels",packageManager.quickPackageStatus());},result->{Models.PackageStatus st=result.packageStatus;if(!fieldReady(st)){setStatus("Cached parcels loaded, but NOT READY FOR FIELD - "+readinessProblem(st));renderHome(st);return;}setStatus("Ready to work - "+result.message);showMap();});
  }
  /**
   * Closing the old map first captures its viewport, so restoreMapViewState applies the latest
   * position. A tile failure does not block the map and only changes the status text. A parcel tap
   * leads to openParcelWork. The overlay sits on top with a translucent navy background and a
   * horizontally scrolling button row, so all eight buttons fit on narrow screens.
   */
  private void showMap(){closeActiveMapScreen();clearActiveParcelScreen();CrashReporter.logAction("show-map parcels="+parcels.size());FrameLayout root=new FrameLayout(this);activeMapView=new MapCanvasView(this);String tileStatus=activeMapView.openTiles()?"Offline aerials loaded":"Offline aerials unavailable: "+activeMapView.tileError();activeMapView.setParcels(parcels);activeMapView.setUserLocation(lastLocation);restoreMapViewState(activeMapView);activeMapView.setParcelTapListener(this::openParcelWork);root.addView(activeMapView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));LinearLayout overlay=new LinearLayout(this);overlay.setOrientation(LinearLayout.VERTICAL);overlay.setPadding(14,14,14,14);overlay.setBackgroundColor(Color.argb(215,15,38,64));statusBar=text(fieldStatusText("Ready to work - "+parcels.size()+" parcels - "+tileStatus),Color.WHITE,16,true);Button sync=compactButton("Sync Pending Work"),dailyUpdate=compactButton("Daily Update"),syncDetails=compactButton("Sync details"),search=compactButton("Search Parcel"),locate=compactButton("Zoom to Current Location"),zoomIn=compactButton("Map zoom in"),zoomOut=compactButton("Map zoom out"),readiness=compactButton("Readiness");sync.setOnClickListener(v->runSync());syncDetails.setOnClickListener(v->showSyncScreen());search.setOnClickListener(v->showParcelSearch());zoomIn.setOnClickListener(v->{if(activeMapView!=null)activeMapView.zoomIn();});zoomOut.setOnClickListener(v->{if(activeMapView!=null)activeMapView.zoomOut();});locate.setOnClickListener(v->{captureLastKnownLocation();if(activeMapView!=null&&activeMapView.centerOnCurrentLocation())toast("Centered on current GPS location.");else toast("No GPS fix available yet.");});readiness.setOnClickListener(v->showHome());overlay.addView(statusBar);LinearLayout buttonRow=new LinearLayout(this);buttonRow.addView(sync);dailyUpdate.setOnClickListener(v->runDailyUpdate());buttonRow.addView(dailyUpdate);buttonRow.addView(syncDetails);buttonRow.addView(search);buttonRow.addView(locate);buttonRow.addView(zoomIn);buttonRow.addView(zoomOut);buttonRow.addView(readiness);HorizontalScrollView buttonScroll=new HorizontalScrollView(this);buttonScroll.setHorizontalScrollBarEnabled(true);buttonScroll.addView(buttonRow);overlay.addView(buttonScroll);root.addView(overlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP));setContentView(root);}
  /**
   * Only a live map has a state to capture, so lastMapViewState keeps the last known viewport
   * while no map is shown.
   */
  private void captureMapViewState(){if(activeMapView!=null)lastMapViewState=activeMapView.viewState();}
  private void closeActiveMapScreen(){if(activeMapView==null)return;captureMapViewState();activeMapView.close();activeMapView=null;}
  /**
   * With no saved state, the map keeps whatever initial view MapCanvasView sets up.
   */
  private void restoreMapViewState(MapCanvasView mapView){if(mapView!=null&&lastMapViewState!=null)mapView.applyViewState(lastMapViewState);}

  /**
   * The search cache is cleared so each visit indexes the current parcel data. Results re-render
   * on every text change and on the button, and the first render with an empty query shows only
   * the prompt.
   */
  private void showParcelSearch(){parcelSearchTextCache.clear();LinearLayout root=baseRoot();statusBar=status("Search Parcel - "+parcels.size()+" loaded");root.addView(title("Search Parcel"));root.addView(body("Search by LRSN/parcel ID, owner, address, region, permit, vacant, improved, or complete. Works from the local parcel data already on this tablet."));EditText query=input("Parcel, owner, address, region, permit, vacant, improved, complete");final LinearLayout results=baseRoot();Button search=primary("Search Parcel");search.setOnClickListener(v->renderParcelSearchResults(results,query.getText().toString()));query.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){}@Override public void afterTextChanged(Editable s){renderParcelSearchResults(results,s==null?"":s.toString());}});Button back=secondary("Back to map");back.setOnClickListener(v->showMap());root.addView(query);root.addView(search);root.addView(back);root.addView(results);renderParcelSearchResults(results,"");setContentView(withFixedStatus(statusBar,root));}
  /**
   * Parcels are scanned in list order and the loop stops once 75 cards are built, which bounds
   * view creation on large datasets. "Open parcel" rebuilds the map and selects the parcel before
   * opening the work screen, so the viewport captured there centers on that parcel.
   */
  private void renderParcelSearchResults(LinearLayout results,String rawQuery){results.removeAllViews();String query=normalizeSearchText(rawQuery);int shown=0;for(Models.ParcelRecord p:parcels){if(!matchesParcelSearch(p,query))continue;LinearLayout card=card();card.addView(body(p.parcelId+" - "+safe(p.address)+" - "+safe(p.owner)));card.addView(body("Region "+safe(p.regionCode)+(p.completed?" - complete":"")+(p.hasPermit?" - permit":"")+(p.likelyVacant?" - likely vacant":"")));Button open=primary("Open parcel");open.setOnClickListener(v->{showMap();if(activeMapView!=null)activeMapView.selectParcel(p);openParcelWork(p);});Button select=secondary("Zoom to parcel");select.setOnClickListener(v->{showMap();if(activeMapView!=null)activeMapView.selectParcel(p);});Button directions=secondary("Directions");directions.setOnClickListener(v->openDirectionsToParcel(p));card.addView(open);card.addView(select);card.addView(directions);results.addView(card);shown++;if(shown>=75)break;}if(shown==0)results.addView(body(query.isEmpty()?"Enter search text above. Showing no results until searched.":"No matching parcels found."));else if(shown>=75)results.addView(warning("Showing first 75 matches. Add more search text to narrow the list."));}
  /**
   * An empty query matches nothing. Otherwise every whitespace-separated token must be a substring
   * of the parcel's text, an AND match. For example, "oak rd" matches a parcel whose normalized
   * text contains "12 oak rd", but also any text containing both "oak" and "rd" anywhere.
   */
  private boolean matchesParcelSearch(Models.ParcelRecord p,String query){if(query==null||query.isEmpty())return false;String searchText=buildSearchText(p);for(String token:query.split("\\s+"))if(token!=null&&!token.trim().isEmpty()&&!searchText.contains(token))return false;return true;}
  /**
   * Search text is built once per parcel ID and reused while the search screen is open; opening
   * it clears the cache, since finishing, Daily Update or a project change alter what is indexed.
   */
  private final Map<String,String> parcelSearchTextCache=new HashMap<>();
  /**
   * The text joins the id, the id without leading zeros, address, owner, region and admin note,
   * plus keyword tags for the permit, vacant, improved and completed flags. It is normalized the
   * same way as queries. For example, id "00123" with a permit yields text containing "00123 123
   * ... permit permits p". A null parcel id uses the empty-string key.
   */
  private String buildSearchText(Models.ParcelRecord p){if(p==null)return "";String cacheKey=p.parcelId==null?"":p.parcelId;String cached=parcelSearchTextCache.get(cacheKey);if(cached!=null)return cached;StringBuilder s=new StringBuilder();s.append(p.parcelId).append(' ');s.append(stripLeadingZeros(p.parcelId)).append(' ');s.append(p.address).append(' ');s.append(p.owner).append(' ');s.append(p.regionCode).append(' ');s.append(p.adminFieldNote).append(' ');if(p.hasPermit)s.append("permit permits p ");if(p.likelyVacant)s.append("vacant likely vacant v ");if(p.hasImprovementValue&&p.improvementValue>0)s.append("improved improvement structure house ");if(p.completed)s.append("complete completed done synced ");String normalized=normalizeSearchText(s.toString());parcelSearchTextCache.put(cacheKey,normalized);return normalized;}
  /**
   * It lowercases with the US locale and collapses every run of non-alphanumeric characters into
   * one space. It then pads with spaces so street and direction words are abbreviated only as
   * whole words. Finally it appends zero-stripped copies of tokens. Trace: "0042 North Oak Road"
   * becomes "0042 north oak road", then "0042 n oak rd", then "0042 n oak rd 42". Queries and
   * parcel text both pass through here, so "Road" in a query matches "rd".
   */
  private String normalizeSearchText(String value){if(value==null)return "";String s=value.toLowerCase(Locale.US).replace('&',' ').replaceAll("[^a-z0-9]+"," ").trim();if(s.isEmpty())return "";String padded=" "+s+" ";padded=padded.replace(" road "," rd ").replace(" street "," st ").replace(" avenue "," ave ").replace(" drive "," dr ").replace(" lane "," ln ").replace(" court "," ct ").replace(" circle "," cir ").replace(" highway "," hwy ").replace(" route "," rt ").replace(" north "," n ").replace(" south "," s ").replace(" east "," e ").replace(" west "," w ");s=padded.trim();StringBuilder out=new StringBuilder(s);for(String token:s.split("\\s+")){String stripped=stripLeadingZeros(token);if(!stripped.equals(token)&&!stripped.isEmpty())out.append(' ').append(stripped);}return out.toString();}
  /**
   * The regex removes leading zeros but keeps the last character, so "0042" becomes "42" and "000"
   * becomes "0". Blank input returns the trimmed value.
   */
  private String stripLeadingZeros(String value){if(value==null)return "";String s=value.trim().replaceFirst("^0+(?!$)","");return s.isEmpty()?value.trim():s;}
  private String safe(String value){return value==null||value.trim().isEmpty()?"(blank)":value;}
  /**
   * A zero latitude or longitude counts as no centroid, which also rejects placeholder records.
   * Seven decimals in the US locale gives a dot-separated "lat,lng". The navigation intent is
   * pinned to the maps app. If that app cannot be started, a web directions URL is opened in
   * whatever handles it.
   */
  private void openDirectionsToParcel(Models.ParcelRecord p){if(p==null||p.centroidLat==0.0||p.centroidLng==0.0){toast("This parcel does not have a usable centroid for directions.");return;}String coords=String.format(Locale.US,"%.7f,%.7f",p.centroidLat,p.centroidLng);Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("google.navigation:q="+coords));intent.setPackage("com.google.android.apps.maps");try{startActivity(intent);}catch(Exception ignored){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+coords)));}catch(Exception second){toast("Unable to open directions: "+second.getMessage());}}}

  /**
   * The map viewport is captured before the work screen closes the map. The local-work priority is
   * computed only when a pending draft exists. The warning dialog appears only when local unsynced
   * work exists and the server already marks the parcel completed.
   */
  private void openParcelWork(Models.ParcelRecord p){captureMapViewState();CrashReporter.logAction("open-parcel "+p.parcelId);Models.SubmissionDraft existing=workStore.findPendingDraft(project,p);String priority=existing==null?"":localWorkPriorityForParcel(p);if(existing!=null&&p.completed&&!priority.isEmpty()){new AlertDialog.Builder(this).setTitle("Local work exists").setMessage("This parcel has local unsynced work, but the server shows it was completed by another tech. Your local work stays on this tablet until it syncs. Continue only if this parcel still needs your submission.").setPositiveButton("Continue",(dialog,which)->showWorkScreen(p,existing)).setNegativeButton("Cancel",null).show();return;}showWorkScreen(p,existing);}
  private void showWorkScreen(Models.ParcelRecord p,Models.SubmissionDraft existing){
    // The map and any earlier PDF view are released before a new PdfMarkupView is created for this
    // parcel.
    closeActiveMapScreen();
    closeActiveParcelScreen();
    parcelWorkScreenActive=true;
    // Each entry to the work screen starts on the property card, including rebuilds after photos
    // or the full-screen editor.
    activePdfMode="property";
    Models.SubmissionDraft draft=existing==null?workStore.createDraft(project,p):existing;
    // Regions are refreshed into the draft, and the GPS fields are stamped from the last fix. With
    // no fix yet, the draft keeps its earlier GPS values.
    activeDraft=draft;activeDraft.userRegions.clear();activeDraft.userRegions.addAll(userRegions);if(lastLocation!=null){draft.gpsHasFix=true;draft.gpsLat=lastLocation.getLatitude();draft.gpsLng=lastLocation.getLongitude();draft.gpsAccuracy=lastLocation.getAccuracy();}
    LinearLayout root=baseRoot();
    root.addView(renderCompactParcelHeader(p));
    View adminNote=renderAdminFieldNote(p);
    if(adminNote!=null)root.addView(adminNote);
    // activePdfView is set before the PDF opens so the save and status methods can reach it even
    // if opening fails.
    PdfMarkupView pdfView=new PdfMarkupView(this);activePdfView=pdfView;
    activePdfPageStatus=body("No PDF open");
    File pdf=packageManager.originalPdfForParcel(p.parcelId);
    boolean sourcePdfAvailable=false;
    // The draft records how the source PDF fared: "ok" with an empty message, "missing" with the
    // expected path, or "render_failed" with the error text. sourcePdfAvailable later disables the
    // Property card button.
    try{if(pdf.isFile()){openPdfWithMarkup(pdfView,draft,"property",pdf);sourcePdfAvailable=true;draft.sourcePdfStatus="ok";draft.sourcePdfMessage="";}else{draft.sourcePdfStatus="missing";draft.sourcePdfMessage=pdf.getAbsolutePath();root.addView(warning("SOURCE PDF MISSING - Source PDF is unavailable; continue with notes, photos, templates, and sync. Property-card markup is disabled until repaired: "+pdf.getAbsolutePath()));}}catch(Exception e){draft.sourcePdfStatus="render_failed";draft.sourcePdfMessage=e.getMessage();root.addView(warning("SOURCE PDF MISSING - Could not open property-card PDF. Source PDF is unavailable; continue with notes, photos, templates, and sync. Error: "+e.getMessage()));}
    // Metadata is written as soon as the screen opens, so a new draft exists on disk before any
    // edit.
    workStore.saveDraftMetadata(draft,"draft");
    refreshPdfPageStatus();
    // A null callback means the save only reports through its toast.
    Button save=primary("Save Draft");save.setOnClickListener(v->saveCurrentPdfIfOpenAsync(true,null));
    final Models.SubmissionDraft draftRef=draft;
    // The camera starts only after the fields and any open PDF are saved, because another app
    // takes over the screen and this activity may be recreated before it returns.
    Button photo=primary("Photo ("+draft.photos.size()+")");photo.setOnClickListener(v->{try{persistActiveDraftFields();saveCurrentPdfIfOpenAsync(true,saved->{if(saved)cameraManager.captureRearCamera(this,draftRef);});}catch(Exception e){
      // Finish runs saveDraftForSync, which saves and then queues the draft for upload.
      toast(e.getMessage());}});Button finish=primary("Finish Parcel");finish.setOnClickListener(v->saveDraftForSync());
    Button syncNow=primary("Sync Pending Work");syncNow.setOnClickListener(v->runSync());
    Button syncDetails=secondary("Sync details");syncDetails.setOnClickListener(v->showSyncScreen());
    Button back=secondary("Back to map");back.setOnClickListener(v->leaveParcelWorkToMap());
    LinearLayout toolbar=new LinearLayout(this);
    toolbar.setOrientation(LinearLayout.VERTICAL);
    // The six action buttons are split into two rows of three so they fit on tablet widths.
    addWrappedToolbarRow(toolbar,back,photo,save);addWrappedToolbarRow(toolbar,finish,syncNow,syncDetails);
    LinearLayout pdfTools=renderPdfTools(pdfView);
    LinearLayout inspection=renderInspectionDeck(pdfView,draft,sourcePdfAvailable);
    renderParcelWorkLayout(root,pdfView,pdfTools,inspection,toolbar,sourcePdfAvailable);
    root.addView(renderPhotoList(draft));
    // statusBar is reassigned to the new bottom-bar label here, so later setStatus calls update
    // this screen. The content scrolls while the bottom bar stays fixed.
    setContentView(withParcelBottomBar(root,renderParcelBottomStatusBar(draft,statusBar=body(fieldStatusText("Parcel "+p.parcelId)))));
  }
  /**
   * The page label is the activePdfPageStatus view, which refreshPdfPageStatus updates after page
   * moves and saves. The zoom steps of 1.25 and 0.8 multiply to exactly 1, so one step in and one
   * step out return to the same scale.
   */
  private LinearLayout renderPdfTools(PdfMarkupView pdfView){
    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    if(activePdfPageStatus!=null)root.addView(activePdfPageStatus);
    Button pen=compactButton("Pen"),highlight=compactButton("Highlighter"),erase=compactButton("Eraser"),pan=compactButton("Move PDF"),zoomIn=compactButton("Zoom +"),zoomOut=compactButton("Zoom -"),undo=compactButton("Undo"),prev=compactButton("Previous page"),next=compactButton("Next page"),full=compactButton("Full screen PDF");
    wirePdfToolButtons(pdfView,pen,highlight,erase,pan);
    zoomIn.setOnClickListener(v->pdfView.zoomBy(1.25f));zoomOut.setOnClickListener(v->pdfView.zoomBy(0.8f));undo.setOnClickListener(v->pdfView.undo());prev.setOnClickListener(v->{pdfView.previousPage();refreshPdfPageStatus();});next.setOnClickListener(v->{pdfView.nextPage();refreshPdfPageStatus();});full.setOnClickListener(v->showFullScreenPdfEditor());
    addWrappedToolbarRow(root,pen,highlight,erase,pan);
    addWrappedToolbarRow(root,zoomIn,zoomOut,undo);
    addWrappedToolbarRow(root,prev,next,full);
    return root;
  }
  /**
   * Each call adds one horizontal row to the parent, which lets callers group buttons without
   * building nested layouts.
   */
  private void addWrappedToolbarRow(LinearLayout parent,Button... buttons){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setPadding(0,2,0,2);for(Button b:buttons)row.addView(b);parent.addView(row);}
  /**
   * The tool-state listener repaints the four buttons whenever the view's mode changes, including
   * changes made by the view itself. The final call paints the starting mode.
   */
  private void wirePdfToolButtons(PdfMarkupView pdfView,Button pen,Button highlighter,Button eraser,Button move){pen.setOnClickListener(v->pdfView.setMode(PdfMarkupView.Mode.WRITE));highlighter.setOnClickListener(v->pdfView.setMode(PdfMarkupView.Mode.HIGHLIGHT));eraser.setOnClickListener(v->pdfView.setMode(PdfMarkupView.Mode.ERASE));move.setOnClickListener(v->pdfView.setMode(PdfMarkupView.Mode.PAN));pdfView.setToolStateListener(mode->refreshPdfToolButtons(mode,pen,highlighter,eraser,move));refreshPdfToolButtons(pdfView.getMode(),pen,highlighter,eraser,move);}
  /**
   * Exactly one of the four buttons is highlighted, the one matching the current mode.
   */
  private void refreshPdfToolButtons(PdfMarkupView.Mode mode,Button pen,Button highlighter,Button eraser,Button move){paintToolButton(pen,mode==PdfMarkupView.Mode.WRITE);paintToolButton(highlighter,mode==PdfMarkupView.Mode.HIGHLIGHT);paintToolButton(eraser,mode==PdfMarkupView.Mode.ERASE);paintToolButton(move,mode==PdfMarkupView.Mode.PAN);}
  /**
   * Active tools are green with white text, and inactive ones are light grey with dark text.
   */
  private void paintToolButton(Button button,boolean active){button.setBackgroundColor(active?activeToolButtonColor():Color.rgb(230,230,230));button.setTextColor(active?Color.WHITE:Color.rgb(30,30,30));}
  private int activeToolButtonColor(){return Color.rgb(30,125,70);}
  /**
   * Title and address take equal halves of the row through weight 1 and width 0. The region prefix
   * appears only when a region code is present.
   */
  private View renderCompactParcelHeader(Models.ParcelRecord p){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(6,2,6,6);TextView title=text(p.parcelId+"  -  "+safe(p.owner),Color.rgb(15,38,64),17,true);TextView address=text((p.regionCode==null||p.regionCode.trim().isEmpty()?"":"Region "+p.regionCode+"  -  ")+safe(p.address),Color.rgb(60,60,60),13,false);row.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(address,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));return row;}
  /**
   * A blank or null note returns null so the caller adds nothing. Longer notes are cut to their
   * first 250 characters to keep the header compact.
   */
  private View renderAdminFieldNote(Models.ParcelRecord p){String note=p==null||p.adminFieldNote==null?"":p.adminFieldNote.trim();if(note.isEmpty())return null;TextView label=text("Admin note: "+(note.length()>250?note.substring(0,250):note),Color.rgb(120,70,0),15,true);label.setBackgroundColor(Color.rgb(255,245,214));label.setPadding(12,8,12,8);return label;}
  /**
   * The deck groups the form switchers, the vacant and posted flags, the observation sheets, the
   * at-home toggle, notes and the photo strip. It stores the widgets in the active* fields that
   * persistActiveDraftFields reads.
   */
  private LinearLayout renderInspectionDeck(PdfMarkupView pdfView,Models.SubmissionDraft draft,boolean sourcePdfAvailable){
    LinearLayout wrap=card();
    LinearLayout cards=new LinearLayout(this);
    Button propertyCard=compactButton("Property card");
    Button newConstruction=compactButton("New construction form");
    Button mobileHome=compactButton("Mobile home form");
    // The property card reopens the parcel's source PDF, and the two template buttons pass the
    // mode string that selects both the template and its markup file.
    propertyCard.setOnClickListener(v->openPropertyCard(pdfView,draft));
    newConstruction.setOnClickListener(v->openTemplate(pdfView,"new_construction"));
    mobileHome.setOnClickListener(v->openTemplate(pdfView,"mobile_home"));
    // Only the property card depends on the source PDF. Template presence is checked when a
    // template is opened.
    setButtonReady(propertyCard,sourcePdfAvailable);setButtonReady(newConstruction,true);setButtonReady(mobileHome,true);
    cards.addView(propertyCard,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    cards.addView(newConstruction,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    cards.addView(mobileHome,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    wrap.addView(cards);
    // The check boxes start from the draft's saved flags. The Land and Structure buttons open
    // dialogs that edit the draft's fieldObservations JSON instead of widgets on this screen.
    LinearLayout flags=new LinearLayout(this);activeVacant=check("Vacant",draft.vacant);activePosted=check("Posted",draft.posted);Button land=compactButton("Land +"),structure=compactButton("Structure +");land.setOnClickListener(v->showLandObservationSheet());structure.setOnClickListener(v->showStructureObservationSheet());flags.addView(activeVacant,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));flags.addView(activePosted,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));flags.addView(land,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));flags.addView(structure,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));wrap.addView(flags);
    // The at-home state is kept by the buttons' selected flags, which refreshAtHomeButtons sets
    // and persistActiveDraftFields reads. The notes box starts with the draft's saved text.
    LinearLayout homeRow=new LinearLayout(this);homeRow.setOrientation(LinearLayout.HORIZONTAL);homeRow.addView(body("At home?"));activeAtHomeNo=compactButton("No");activeAtHomeYes=compactButton("Yes");activeAtHomeNo.setOnClickListener(v->setAtHome(false));activeAtHomeYes.setOnClickListener(v->setAtHome(true));homeRow.addView(activeAtHomeNo,new LinearLayout.LayoutParams(96,ViewGroup.LayoutParams.WRAP_CONTENT));homeRow.addView(activeAtHomeYes,new LinearLayout.LayoutParams(96,ViewGroup.LayoutParams.WRAP_CONTENT));wrap.addView(homeRow);refreshAtHomeButtons();activeNotes=input("Notes");activeNotes.setMinLines(2);activeNotes.setText(draft.notes);wrap.addView(activeNotes);wrap.addView(renderPhotoStrip(draft));if(!sourcePdfAvailable)wrap.addView(warning("Source PDF is unavailable; continue with notes, photos, templates, and sync. This parcel will be flagged for property-card repair in admin review."));return wrap;
  }

  /**
   * This is the single layout entry point, and it delegates to the bottom-control arrangement.
   */
  private void renderParcelWorkLayout(LinearLayout root,PdfMarkupView pdfView,LinearLayout pdfTools,LinearLayout inspection,LinearLayout actionButtons,boolean sourcePdfAvailable){
    renderBottomControlWorkScreen(root,pdfView,pdfTools,inspection,actionButtons,sourcePdfAvailable);
  }
  /**
   * It converts density-independent pixels to physical pixels. For example, density 2.0 turns
   * dp(360) into 720.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  private void renderBottomControlWorkScreen(LinearLayout root,PdfMarkupView pdfView,LinearLayout pdfTools,LinearLayout inspection,LinearLayout actionButtons,boolean sourcePdfAvailable){
    // The PDF takes the larger of 360dp and 72% of the screen height. On a 1600-pixel-tall screen
    // at density 2.0 that is max(720, 1152) = 1152 pixels. The tools, inspection deck and actions
    // follow below it.
    int pdfHeight=Math.max(dp(360),(int)(getResources().getDisplayMetrics().heightPixels*0.72f));root.addView(pdfView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,pdfHeight));root.addView(pdfTools);root.addView(inspection);root.addView(actionButtons);
  }
  /**
   * It returns false when a dialog is shown instead, and that dialog's buttons decide whether to
   * navigate.
   */
  private boolean leaveParcelWorkToMap(){if(hasActiveParcelUnsavedChanges()){promptToLeaveParcelWithoutSaving();return false;}clearActiveParcelScreen();showMap();return true;}
  /**
   * Both a dirty PDF and any difference between the widgets and the draft's saved fields count as
   * unsaved. A null note on either side counts as "". The at-home toggle writes the draft as it
   * changes, so it rarely differs here.
   */
  private boolean hasActiveParcelUnsavedChanges(){if(activeDraft==null)return false;if(activePdfView!=null&&activePdfView.isDirty())return true;String currentNotes=activeNotes==null?activeDraft.notes:activeNotes.getText().toString();boolean currentVacant=activeVacant!=null&&activeVacant.isChecked();boolean currentPosted=activePosted!=null&&activePosted.isChecked();boolean currentAtHome=activeAtHomeYes==null?activeDraft.atHome:activeAtHomeYes.isSelected();return !(currentNotes==null?"":currentNotes).equals(activeDraft.notes==null?"":activeDraft.notes)||currentVacant!=activeDraft.vacant||currentPosted!=activeDraft.posted||currentAtHome!=activeDraft.atHome;}
  /**
   * Save Draft returns to the map only after the async save succeeds. Discard leaves without
   * writing, so the disk keeps the last saved state. Cancel keeps the user on the parcel.
   */
  private void promptToLeaveParcelWithoutSaving(){new AlertDialog.Builder(this).setTitle("Unsaved parcel work").setMessage("This parcel has unsaved changes. Save a draft before returning to the map, discard the changes, or cancel and keep working.").setPositiveButton("Save Draft",(dialog,which)->saveCurrentPdfIfOpenAsync(true,saved->{if(saved){clearActiveParcelScreen();showMap();}})).setNegativeButton("Discard Changes",(dialog,which)->{clearActiveParcelScreen();showMap();}).setNeutralButton("Cancel",null).show();}
  /**
   * Beyond closing the PDF, this forgets the draft, its widgets and the work-screen flag, so
   * onBackPressed and onPause stop treating a parcel as open.
   */
  private void clearActiveParcelScreen(){closeActiveParcelScreen();activeDraft=null;activeNotes=null;activeVacant=null;activePosted=null;activeAtHomeYes=null;activeAtHomeNo=null;activePdfPageStatus=null;activePdfMode="property";parcelWorkScreenActive=false;}
  /**
   * Only the PDF view is released. The draft and widget references stay, which lets showWorkScreen
   * reopen the same draft.
   */
  private void closeActiveParcelScreen(){if(activePdfView!=null){activePdfView.closePdf();activePdfView=null;}}
  /**
   * Thumbnails are decoded at reduced size. Tapping a photo saves without a toast and opens it
   * full screen only if the save succeeded. The "+" tile saves and then starts the camera, like
   * the Photo button.
   */
  private View renderPhotoStrip(Models.SubmissionDraft draft){LinearLayout card=card();card.addView(body("Photos ("+draft.photos.size()+")"));HorizontalScrollView scroll=new HorizontalScrollView(this);LinearLayout photos=new LinearLayout(this);photos.setOrientation(LinearLayout.HORIZONTAL);for(File f:draft.photos){LinearLayout photo=new LinearLayout(this);photo.setOrientation(LinearLayout.VERTICAL);photo.setPadding(6,4,6,4);ImageView thumb=new ImageView(this);thumb.setBackgroundColor(Color.rgb(238,238,238));thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);Bitmap bmp=decodePhotoThumbnail(f);if(bmp!=null)thumb.setImageBitmap(bmp);TextView label=body(f.getName());Button delete=compactButton("Delete");delete.setOnClickListener(v->showPhotoDeleteConfirm(f));photo.setOnClickListener(v->{persistActiveDraftFields();saveCurrentPdfIfOpenAsync(false,saved->{if(saved)showPhotoFullScreen(f);else toast("Save the current PDF before opening photos.");});});photo.addView(thumb,new LinearLayout.LayoutParams(112,84));photo.addView(label,new LinearLayout.LayoutParams(160,ViewGroup.LayoutParams.WRAP_CONTENT));photo.addView(delete,new LinearLayout.LayoutParams(160,ViewGroup.LayoutParams.WRAP_CONTENT));photos.addView(photo);}Button add=compactButton("+");add.setOnClickListener(v->{try{persistActiveDraftFields();saveCurrentPdfIfOpenAsync(true,saved->{if(saved)cameraManager.captureRearCamera(this,draft);});}catch(Exception e){toast(e.getMessage());}});photos.addView(add,new LinearLayout.LayoutParams(110,84));scroll.addView(photos);card.addView(scroll);return card;}

  /**
   * The same PdfMarkupView, with its unsaved ink, is detached and moved into this layout, because
   * a view can have only one parent. Done saves and then rebuilds the work screen, which creates a
   * fresh view and reloads markup from disk, so the rebuild waits for a successful save. The
   * rebuilt screen reopens on the property card.
   */
  private void showFullScreenPdfEditor(){if(activeDraft==null||activePdfView==null||!activePdfView.hasPdf()){toast("No PDF is open.");return;}detachFromParent(activePdfView);LinearLayout framed=baseRoot();framed.setPadding(10,10,10,10);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);Button pen=compactButton("Pen"),highlighter=compactButton("Highlighter"),eraser=compactButton("Eraser"),pan=compactButton("Move PDF"),zoomIn=compactButton("Zoom +"),zoomOut=compactButton("Zoom -"),undo=compactButton("Undo"),prev=compactButton("Previous"),next=compactButton("Next"),close=compactButton("Done");wirePdfToolButtons(activePdfView,pen,highlighter,eraser,pan);zoomIn.setOnClickListener(v->activePdfView.zoomBy(1.25f));zoomOut.setOnClickListener(v->activePdfView.zoomBy(0.8f));undo.setOnClickListener(v->activePdfView.undo());prev.setOnClickListener(v->{activePdfView.previousPage();refreshPdfPageStatus();});next.setOnClickListener(v->{activePdfView.nextPage();refreshPdfPageStatus();});close.setOnClickListener(v->saveCurrentPdfAsync(false,saved->{if(saved)showWorkScreen(activeDraft.parcel,activeDraft);else toast("Could not save before closing full-screen PDF.");}));addWrappedToolbarRow(row,pen,highlighter,eraser,pan);addWrappedToolbarRow(row,zoomIn,zoomOut,undo);addWrappedToolbarRow(row,prev,next,close);framed.addView(row);framed.addView(activePdfView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));setContentView(framed);}
  /**
   * The full image is decoded without sampling. Close returns to the active draft's work screen,
   * or to home when there is no draft.
   */
  private void showPhotoFullScreen(File photo){if(photo==null||!photo.isFile()){toast("Photo file is missing.");return;}LinearLayout root=baseRoot();root.setPadding(10,10,10,10);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);Button close=compactButton("Close photo");close.setOnClickListener(v->{if(activeDraft!=null)showWorkScreen(activeDraft.parcel,activeDraft);else showHome();});Button delete=compactButton("Delete photo");delete.setOnClickListener(v->showPhotoDeleteConfirm(photo));row.addView(close,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(delete,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);Bitmap bmp=BitmapFactory.decodeFile(photo.getAbsolutePath());if(bmp!=null)image.setImageBitmap(bmp);root.addView(row);root.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));setContentView(root);}
  /**
   * Deleting goes through this confirmation dialog before the file is removed.
   */
  private void showPhotoDeleteConfirm(File photo){if(photo==null)return;new AlertDialog.Builder(this).setTitle("Delete photo?").setMessage(photo.getName()+"\n\nThis removes the local image and it will not sync with the parcel.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(dialog,which)->deletePhotoFromActiveDraft(photo)).show();}
  /**
   * Removes every draft entry with the same absolute path, clears any pending camera capture for
   * that file, and then deletes it. A file already gone counts as deleted. Metadata is rewritten,
   * the open PDF saved so its ink survives, and the work screen rebuilt so photo counts match.
   */
  private void deletePhotoFromActiveDraft(File photo){if(photo==null)return;boolean removed=false;if(activeDraft!=null){List<File> kept=new ArrayList<>();String path=photo.getAbsolutePath();for(File saved:activeDraft.photos){if(saved!=null&&saved.getAbsolutePath().equals(path))removed=true;else kept.add(saved);}activeDraft.photos.clear();activeDraft.photos.addAll(kept);}cameraManager.clearPendingCaptureForPhoto(this,photo);boolean deleted=!photo.isFile()||photo.delete();if(activeDraft!=null){persistActiveDraftFields();workStore.saveDraftMetadata(activeDraft,"draft");}toast(removed||deleted?"Photo deleted.":"Photo was not found in this parcel draft.");if(activeDraft!=null)saveCurrentPdfIfOpenAsync(false,saved->{if(saved&&activeDraft!=null)showWorkScreen(activeDraft.parcel,activeDraft);});else showHome();}
  /**
   * Only a ViewGroup parent can remove a child, so other parents are left alone.
   */
  private void detachFromParent(View view){if(view!=null&&view.getParent()!=null&&view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);}
  /**
   * An inSampleSize of 8 decodes one pixel in eight each way. For example, a 4000×3000 photo
   * becomes 500×375, a sixty-fourth of the memory.
   */
  private Bitmap decodePhotoThumbnail(File photo){if(photo==null||!photo.isFile())return null;try{BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=8;return BitmapFactory.decodeFile(photo.getAbsolutePath(),options);}catch(Exception ignored){return null;}}
  /**
   * Entries are numbered from 1 in draft order. A photo whose file is gone still appears, marked
   * as a missing local file.
   */
  private View renderPhotoList(Models.SubmissionDraft draft){LinearLayout card=card();card.addView(body("Photos saved locally: "+draft.photos.size()));if(draft.photos.isEmpty()){card.addView(body("No photos captured for this parcel yet."));return card;}int i=1;for(File f:draft.photos){String size=f.isFile()?LocalPackageManager.humanBytes(f.length()):"missing local file";card.addView(body(i+". "+f.getName()+" - "+size));i++;}return card;}

  /**
   * Saved land data refills the dialog. Save builds a new land object that replaces the previous
   * section entirely, stores the checked issues as short codes in land_issue, and writes the
   * metadata. Cancel changes nothing.
   */
  private void showLandObservationSheet(){if(activeDraft==null)return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(24,12,24,12);JSONObject root=observationSection("land");CheckBox poor=new CheckBox(this);poor.setText("Poor topo");CheckBox wet=new CheckBox(this);wet.setText("Wet");CheckBox access=new CheckBox(this);access.setText("Access issue");CheckBox brush=new CheckBox(this);brush.setText("Heavy brush");restoreIssue(root,"land_issue","poor_topo",poor);restoreIssue(root,"land_issue","wet",wet);restoreIssue(root,"land_issue","access",access);restoreIssue(root,"land_issue","brush",brush);EditText topo=input("Topography / access summary");topo.setText(root.optString("topography",""));EditText note=input("Land note");note.setMinLines(3);note.setText(root.optString("land_note",""));box.addView(poor);box.addView(wet);box.addView(access);box.addView(brush);box.addView(topo);box.addView(note);new AlertDialog.Builder(this).setTitle("Land observations").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{try{JSONObject land=new JSONObject();JSONArray issues=new JSONArray();if(poor.isChecked())issues.put("poor_topo");if(wet.isChecked())issues.put("wet");if(access.isChecked())issues.put("access");if(brush.isChecked())issues.put("brush");land.put("land_issue",issues);land.put("topography",topo.getText().toString().trim());land.put("land_note",note.getText().toString().trim());observationRoot().put("land",land);workStore.saveDraftMetadata(activeDraft,"draft");}catch(Exception e){toast("Could not save land observations: "+e.getMessage());}}).show();}
  /**
   * It works like the land sheet. Save replaces the whole structure section with the condition,
   * occupancy, change codes and note, then writes the metadata.
   */
  private void showStructureObservationSheet(){if(activeDraft==null)return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(24,12,24,12);JSONObject root=observationSection("structure");EditText condition=input("Overall condition");condition.setText(root.optString("condition",""));EditText occupancy=input("Occupancy / use");occupancy.setText(root.optString("occupancy",""));CheckBox sketch=new CheckBox(this);sketch.setText("Sketch change");CheckBox exterior=new CheckBox(this);exterior.setText("Exterior change");CheckBox outbuild=new CheckBox(this);outbuild.setText("Outbuilding change");restoreIssue(root,"changes","sketch",sketch);restoreIssue(root,"changes","exterior",exterior);restoreIssue(root,"changes","outbuilding",outbuild);EditText exteriorNote=input("Structure note");exteriorNote.setMinLines(3);exteriorNote.setText(root.optString("exterior_note",""));box.addView(condition);box.addView(occupancy);box.addView(sketch);box.addView(exterior);box.addView(outbuild);box.addView(exteriorNote);new AlertDialog.Builder(this).setTitle("Structure observations").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{try{JSONObject structure=new JSONObject();JSONArray changes=new JSONArray();if(sketch.isChecked())changes.put("sketch");if(exterior.isChecked())changes.put("exterior");if(outbuild.isChecked())changes.put("outbuilding");structure.put("condition",condition.getText().toString().trim());structure.put("occupancy",occupancy.getText().toString().trim());structure.put("changes",changes);structure.put("exterior_note",exteriorNote.getText().toString().trim());observationRoot().put("structure",structure);workStore.saveDraftMetadata(activeDraft,"draft");}catch(Exception e){toast("Could not save structure observations: "+e.getMessage());}}).show();}
  /**
   * The observations object is created on first use. Callers must check that activeDraft is not
   * null first.
   */
  private JSONObject observationRoot(){if(activeDraft.fieldObservations==null)activeDraft.fieldObservations=new JSONObject();return activeDraft.fieldObservations;}
  /**
   * A missing section returns a new empty object that is not attached to the root, so opening a
   * sheet does not add an empty section.
   */
  private JSONObject observationSection(String key){JSONObject root=observationRoot();JSONObject child=root.optJSONObject(key);return child==null?new JSONObject():child;}
  /**
   * It only checks boxes whose code appears in the array. New check boxes start unchecked.
   */
  private void restoreIssue(JSONObject root,String key,String issue,CheckBox box){JSONArray arr=root.optJSONArray(key);if(arr==null)return;for(int i=0;i<arr.length();i++)if(issue.equals(arr.optString(i))){box.setChecked(true);return;}}

  /**
   * The current PDF, whether property card or template, is saved first. A failed save leaves the
   * view unchanged. After a successful reopen the draft's source status is reset to "ok" and
   * written out.
   */
  private void openPropertyCard(PdfMarkupView pdfView,Models.SubmissionDraft draft){try{persistActiveDraftFields();saveCurrentPdfIfOpenAsync(false,saved->{if(!saved)return;try{activePdfMode="property";File pdf=packageManager.originalPdfForParcel(draft.parcel.parcelId);openPdfWithMarkup(pdfView,draft,"property",pdf);draft.sourcePdfStatus="ok";draft.sourcePdfMessage="";workStore.saveDraftMetadata(draft,"draft");refreshPdfPageStatus();toast("Property card opened.");}catch(Exception inner){toast("Could not open property card: "+inner.getMessage());}});}catch(Exception e){toast("Could not open property card: "+e.getMessage());}}
  /**
   * It uses activeDraft instead of a captured draft and stops when none is open. After the current
   * PDF saves, the mode selects the template file. A missing template shows its path.
   */
  private void openTemplate(PdfMarkupView pdfView,String mode){try{Models.SubmissionDraft draft=activeDraft;if(draft==null){toast("No active parcel draft.");return;}persistActiveDraftFields();saveCurrentPdfIfOpenAsync(false,saved->{if(!saved)return;try{activePdfMode=mode;File form=packageManager.templateFile(mode);if(!form.isFile()){toast("Template missing: "+form.getAbsolutePath());return;}openPdfWithMarkup(pdfView,draft,mode,form);refreshPdfPageStatus();toast(("mobile_home".equals(mode)?"Mobile home form":"New construction form")+" opened.");}catch(Exception inner){toast("Could not open template: "+inner.getMessage());}});}catch(Exception e){toast("Could not open template: "+e.getMessage());}}
  /**
   * Each draft and mode has its own markup file, so ink on the property card and on each template
   * is kept separately.
   */
  private void openPdfWithMarkup(PdfMarkupView pdfView,Models.SubmissionDraft draft,String mode,File pdfFile)throws Exception{pdfView.openPdf(pdfFile);pdfView.loadMarkup(workStore.markupFile(draft,mode));}

  /**
   * Both wrappers default to showing a toast.
   */
  private boolean saveCurrentPdf(){return saveCurrentPdf(true);}
  private boolean saveCurrentPdfIfOpen(){return saveCurrentPdfIfOpen(true);}
  /**
   * With no PDF open, only the fields are saved, and it reports success.
   */
  private boolean saveCurrentPdfIfOpen(boolean showToast){if(activePdfView==null||!activePdfView.hasPdf()){saveDraftFieldsOnly();if(showToast)toast("Saved parcel fields locally.");return true;}return saveCurrentPdf(showToast);}
  /**
   * This writes the widget values into the draft and saves the metadata with the "draft" status.
   */
  private void saveDraftFieldsOnly(){if(activeDraft==null)return;persistActiveDraftFields();workStore.saveDraftMetadata(activeDraft,"draft");}
  /**
   * Everything runs on the calling thread. The output file depends on activePdfMode and is
   * recorded on the draft. Markup is written before the flattened PDF, and markClean runs only
   * after both succeed, so a failed save still counts as unsaved. Any exception returns false.
   */
  private boolean saveCurrentPdf(boolean showToast){if(activeDraft==null||activePdfView==null||!activePdfView.hasPdf()){if(showToast)toast("No PDF is open to save.");return false;}try{persistActiveDraftFields();File output;if("new_construction".equals(activePdfMode)){output=workStore.templateWorkedPdfFile(activeDraft,"new_construction");activeDraft.newConstructionPdf=output;}else if("mobile_home".equals(activePdfMode)){output=workStore.templateWorkedPdfFile(activeDraft,"mobile_home");activeDraft.mobileHomePdf=output;}else{output=workStore.workedPdfFile(activeDraft);activeDraft.workedPdf=output;}activePdfView.saveMarkup(workStore.markupFile(activeDraft,activePdfMode));activePdfView.saveFlattenedPdf(output);activePdfView.markClean();refreshPdfPageStatus();workStore.saveDraftMetadata(activeDraft,"draft");if(showToast)toast("Saved locally: "+output.getName());return true;}catch(Exception e){if(showToast)toast("Save failed: "+e.getMessage());return false;}}

  /**
   * The callback runs on the UI thread with true only after the save finished.
   */
  private interface PdfSaveCallback{void done(boolean saved);}
  /**
   * With no PDF open, the fields are saved right away and the callback gets true before this
   * method returns.
   */
  private void saveCurrentPdfIfOpenAsync(boolean showToast,PdfSaveCallback callback){if(activePdfView==null||!activePdfView.hasPdf()){saveDraftFieldsOnly();if(showToast)toast("Saved parcel fields locally.");if(callback!=null)callback.done(true);return;}saveCurrentPdfAsync(showToast,callback);}
  /**
   * The draft, view, mode and target files are captured on the UI thread before the save is
   * submitted, so switching forms or parcels later cannot redirect the write. The view is disabled
   * during the save to block edits. A request made while a save is running gets false, so callers
   * such as the Photo button do not start the camera. markClean runs only on success.
   */
  private void saveCurrentPdfAsync(boolean showToast,PdfSaveCallback callback){if(activeDraft==null||activePdfView==null||!activePdfView.hasPdf()){if(showToast)toast("No PDF is open to save.");if(callback!=null)callback.done(false);return;}if(pdfSaveInProgress){toast("PDF save is already running. Wait for it to finish.");if(callback!=null)callback.done(false);return;}persistActiveDraftFields();Models.SubmissionDraft draftSnapshot=activeDraft;PdfMarkupView viewSnapshot=activePdfView;String modeSnapshot=activePdfMode;File output=workedPdfTargetForMode(draftSnapshot,modeSnapshot);File markupSnapshot=workStore.markupFile(draftSnapshot,modeSnapshot);pdfSaveInProgress=true;viewSnapshot.setEnabled(false);setStatus("Saving PDF locally...");executor.submit(()->{try{viewSnapshot.saveMarkup(markupSnapshot);viewSnapshot.saveFlattenedPdf(output,false);workStore.saveDraftMetadata(draftSnapshot,"draft");main.post(()->{pdfSaveInProgress=false;viewSnapshot.setEnabled(true);viewSnapshot.markClean();refreshPdfPageStatus();refreshReturnedWorkStatsAsync(true);if(showToast)toast("Saved locally: "+output.getName());if(callback!=null)callback.done(true);});}catch(Exception e){CrashReporter.captureNonFatal(this,"pdf-save",e);main.post(()->{pdfSaveInProgress=false;viewSnapshot.setEnabled(true);setStatus("PDF save failed: "+e.getMessage());if(showToast)toast("Save failed: "+e.getMessage());if(callback!=null)callback.done(false);});}});}
  /**
   * Besides returning the target, it stores the path on the matching draft field, so the draft
   * metadata points at the worked file.
   */
  private File workedPdfTargetForMode(Models.SubmissionDraft draft,String mode){if("new_construction".equals(mode)){File output=workStore.templateWorkedPdfFile(draft,"new_construction");draft.newConstructionPdf=output;return output;}if("mobile_home".equals(mode)){File output=workStore.templateWorkedPdfFile(draft,"mobile_home");draft.mobileHomePdf=output;return output;}File output=workStore.workedPdfFile(draft);draft.workedPdf=output;return output;}
  /**
   * Saves only markup and metadata, not the flattened PDF, to keep pause quick. Markup is left to
   * a PDF save still running, which writes the same file. A markup failure is logged so the
   * metadata is still written.
   */
  private void saveActiveParcelWorkForLifecyclePause(){if(!parcelWorkScreenActive||activeDraft==null)return;persistActiveDraftFields();if(activePdfView!=null&&activePdfView.hasPdf()&&!pdfSaveInProgress){try{activePdfView.saveMarkup(workStore.markupFile(activeDraft,activePdfMode));}catch(Exception e){workStore.appendLog("pause-markup-save-failed "+activeDraft.parcel.parcelId+" "+e.getMessage());}}workStore.saveDraftMetadata(activeDraft,"draft");}

  /**
   * The label shows "Page n of m", or "No PDF open" when the view is missing or empty.
   */
  private void refreshPdfPageStatus(){if(activePdfPageStatus==null)return;if(activePdfView==null||!activePdfView.hasPdf()){activePdfPageStatus.setText("No PDF open");return;}activePdfPageStatus.setText("Page "+activePdfView.pageNumber()+" of "+activePdfView.pageCount());}

  /**
   * workedAt is set once as an ISO-8601 UTC instant and kept on later finishes. The draft is
   * queued only if the save succeeds.
   */
  private void saveDraftForSync(){if(activeDraft==null)return;persistActiveDraftFields();Models.SubmissionDraft draft=activeDraft;if(draft.workedAt==null||draft.workedAt.trim().isEmpty())draft.workedAt=Instant.now().toString();saveCurrentPdfIfOpenAsync(true,saved->{if(saved)markDraftReadyToSync(draft);});}
  /**
   * The metadata status becomes "ready_to_sync" and the status store marks the draft pending. The
   * parcel is marked completed in memory so the map shows it at once. The cache write and then the
   * stats refresh run in that order on the single-thread executor. A failed cache write keeps the
   * local work and only shows a toast.
   */
  private void markDraftReadyToSync(Models.SubmissionDraft draft){ if(draft==null)return;workStore.saveDraftMetadata(draft,"ready_to_sync");if(statusStore!=null)statusStore.markPending(draft);draft.parcel.completed=true;executor.submit(()->{try{parcelCache.save(project,parcels,userRegions);}catch(Exception e){CrashReporter.captureNonFatal(MainActivity.this,"parcel-cache-save",e);main.post(()->toast("Parcel saved, but map status cache did not update: "+e.getMessage()));}});CrashReporter.logAction("finish-parcel "+draft.parcel.parcelId);refreshReturnedWorkStatsAsync(true);toast("Parcel saved locally. It is queued for sync.");}
  /**
   * A missing check box stores false, while missing notes or at-home buttons keep the draft's
   * value. The GPS fields are overwritten with the latest fix when one exists.
   */
  private void persistActiveDraftFields(){if(activeDraft==null)return;activeDraft.notes=activeNotes==null?activeDraft.notes:activeNotes.getText().toString();activeDraft.vacant=activeVacant!=null&&activeVacant.isChecked();activeDraft.posted=activePosted!=null&&activePosted.isChecked();if(activeAtHomeYes!=null) activeDraft.atHome=activeAtHomeYes.isSelected();activeDraft.userRegions.clear();activeDraft.userRegions.addAll(userRegions);if(lastLocation!=null){activeDraft.gpsHasFix=true;activeDraft.gpsLat=lastLocation.getLatitude();activeDraft.gpsLng=lastLocation.getLongitude();activeDraft.gpsAccuracy=lastLocation.getAccuracy();}}
  /**
   * The change is written to disk immediately, so it survives leaving the screen without a save.
   */
  private void setAtHome(boolean atHome){if(activeDraft==null)return;activeDraft.atHome=atHome;refreshAtHomeButtons();workStore.saveDraftMetadata(activeDraft,"draft");}
  /**
   * The selected choice is blue with white text, and the other is light grey. The selected flags
   * are the state persistActiveDraftFields reads.
   */
  private void refreshAtHomeButtons(){if(activeDraft==null||activeAtHomeNo==null||activeAtHomeYes==null)return;activeAtHomeNo.setSelected(!activeDraft.atHome);activeAtHomeYes.setSelected(activeDraft.atHome);activeAtHomeNo.setBackgroundColor(activeDraft.atHome?Color.LTGRAY:Color.rgb(24,95,165));activeAtHomeNo.setTextColor(activeDraft.atHome?Color.rgb(30,30,30):Color.WHITE);activeAtHomeYes.setBackgroundColor(activeDraft.atHome?Color.rgb(24,95,165):Color.LTGRAY);activeAtHomeYes.setTextColor(activeDraft.atHome?Color.WHITE:Color.rgb(30,30,30));}

  /**
   * The upload runs on syncExecutor so local saves on the other executor are not blocked. The flag
   * is cleared and the stats refreshed on the UI thread whether the sync succeeds or fails.
   */
  private void runSync(){if(syncInProgress){toast("Sync is already running.");return;}syncInProgress=true;setStatus("Syncing pending work...");CrashReporter.logAction("manual-sync-start pending="+cachedWorkStats.pendingSyncCount);syncExecutor.submit(()->{try{int synced=syncManager.syncNow();main.post(()->{syncInProgress=false;refreshReturnedWorkStatsAsync(true);CrashReporter.logAction("manual-sync-success count="+synced);setStatus("All synced - "+synced+" submission(s) uploaded");toast("Sync complete: "+synced+" submission(s)");});}catch(Exception e){main.post(()->{syncInProgress=false;refreshReturnedWorkStatsAsync(true);CrashReporter.captureNonFatal(MainActivity.this,"manual-sync",e);CrashReporter.logAction("manual-sync-failed "+e.getMessage());setStatus("Sync failed: "+e.getMessage());toast("Sync failed: "+e.getMessage());});}});}
  /**
   * It needs a connection and shares the syncInProgress flag with manual sync. Pending work is
   * uploaded first. Only then is the project ensured and the server status overlay merged, so if
   * the upload throws, the status is not refreshed. On success the map gets the updated parcels.
   */
  private void runDailyUpdate(){if(syncInProgress){toast("Sync or Daily Update is already running.");return;}if(!isOnline()){toast("Daily Update needs internet. Connect to WiFi/cellular and try again.");return;}syncInProgress=true;setStatus("Daily Update: syncing pending work first...");CrashReporter.logAction("daily-update-start pending="+cachedWorkStats.pendingSyncCount);syncExecutor.submit(()->{try{int synced=syncManager.syncNow();ensureCachedProjectLoadedForRefresh();String refreshSummary=applyServerOverlayPreservingLocalWork(supabase.loadProjectStatusOverlay(project));main.post(()->{syncInProgress=false;refreshReturnedWorkStatsAsync(true);CrashReporter.logAction("daily-update-success synced="+synced+" "+refreshSummary);setStatus("Daily Update complete - synced "+synced+" submission(s). "+refreshSummary);toast("Daily Update complete.");if(activeMapView!=null)activeMapView.setParcels(parcels);});}catch(Exception e){main.post(()->{syncInProgress=false;refreshReturnedWorkStatsAsync(true);CrashReporter.captureNonFatal(MainActivity.this,"daily-update",e);CrashReporter.logAction("daily-update-failed "+e.getMessage());setStatus("Sync incomplete. Project status was not refreshed. "+e.getMessage());toast("Sync incomplete. Project status was not refreshed.");});}});}
  /**
   * This is the overlay half of Daily Update, without uploading pending work first. On failure the
   * stats are not refreshed.
   */
  private void refreshProjectStatus(){if(syncInProgress){toast("Sync or Daily Update is already running.");return;}if(!isOnline()){toast("Refresh Project Status needs internet. Local work remains available offline.");return;}syncInProgress=true;setStatus("Refreshing project status...");CrashReporter.logAction("project-status-refresh-start");syncExecutor.submit(()->{try{ensureCachedProjectLoadedForRefresh();String refreshSummary=applyServerOverlayPreservingLocalWork(supabase.loadProjectStatusOverlay(project));main.post(()->{syncInProgress=false;refreshReturnedWorkStatsAsync(true);CrashReporter.logAction("project-status-refresh-success "+refreshSummary);setStatus("Project status refreshed. "+refreshSummary);toast("Project status refreshed.");if(activeMapView!=null)activeMapView.setParcels(parcels);});}catch(Exception e){main.post(()->{syncInProgress=false;CrashReporter.captureNonFatal(MainActivity.this,"project-status-refresh",e);CrashReporter.logAction("project-status-refresh-failed "+e.getMessage());setStatus("Project status refresh failed: "+e.getMessage());toast("Project status refresh failed: "+e.getMessage());});}});}
  /**
   * The cache is read only when the project or parcels are missing. Any load failure propagates to
   * the caller's error branch.
   */
  private void ensureCachedProjectLoadedForRefresh()throws Exception{if(project!=null&&parcels!=null&&!parcels.isEmpty())return;Models.ParcelDataset dataset=parcelCache.load();project=dataset.project;parcels=dataset.parcels;userRegions=dataset.userRegions;}
  /**
   * Server overlay fields are copied onto parcels matched by row id, and parcels without an
   * overlay entry are skipped. Completion from the server is applied only when the parcel has no
   * local work. For example, a parcel with a local draft and a server completed=true keeps its
   * local completed value and adds one to the protected count. The local-work ids are read once
   * for the whole loop. The counts reflect the merged state, which is then saved to the cache.
   */
  private String applyServerOverlayPreservingLocalWork(Models.ProjectStatusOverlay overlay)throws Exception{int completedCount=0,permitCount=0,noteCount=0,classificationCount=0,protectedCount=0;Set<String> localWorkParcelIds=workStore.localWorkParcelIds(project==null?null:project.id);for(Models.ParcelRecord parcel:parcels){Models.ParcelOverlay item=overlay.byParcelRowId.get(parcel.id);if(item==null)continue;parcel.regionCode=item.regionCode;parcel.hasPermit=item.hasPermit;parcel.adminFieldNote=item.adminFieldNote==null?"":item.adminFieldNote;parcel.likelyVacant=item.likelyVacant;parcel.hasImprovementValue=item.hasImprovementValue;parcel.improvementValue=item.hasImprovementValue?item.improvementValue:0.0;if(item.hasImprovementValue)classificationCount++;if(localWorkPriorityForParcel(parcel,localWorkParcelIds).isEmpty())parcel.completed=item.completed;else if(item.completed)protectedCount++;if(parcel.completed)completedCount++;if(parcel.hasPermit)permitCount++;if(parcel.adminFieldNote!=null&&!parcel.adminFieldNote.trim().isEmpty())noteCount++;}parcelCache.save(project,parcels,userRegions);return completedCount+" completed on map, "+permitCount+" permit marker(s), "+noteCount+" admin note(s), "+classificationCount+" classification row(s), "+protectedCount+" local unsynced parcel(s) protected.";}
  /**
   * It returns "" when there is no local work, "pending-upload" when the status store says
   * pending, and "draft" otherwise. This overload checks the work store on disk for a single
   * parcel.
   */
  private String localWorkPriorityForParcel(Models.ParcelRecord parcel){if(parcel==null||project==null||!workStore.hasLocalWorkForParcel(project.id,parcel.parcelId))return "";return statusStore!=null&&"pending".equals(statusStore.statusFor(parcel.parcelId))?"pending-upload":"draft";}
  /**
   * The same result as above, using a set of parcel ids read once, so a loop over many parcels
   * avoids a disk check for each one.
   */
  private String localWorkPriorityForParcel(Models.ParcelRecord parcel,Set<String> localWorkParcelIds){if(parcel==null||localWorkParcelIds==null||!localWorkParcelIds.contains(parcel.parcelId))return "";return statusStore!=null&&"pending".equals(statusStore.statusFor(parcel.parcelId))?"pending-upload":"draft";}

  /**
   * An immutable holder that carries the four sync-detail lists from the executor to the UI thread
   * in one post.
   */
  private static final class SyncScreenData{final String statusSummary;final List<String>pending;final List<String>failures;final List<String>receipts;SyncScreenData(String statusSummary,List<String>pending,List<String>failures,List<String>receipts){this.statusSummary=statusSummary;this.pending=pending;this.failures=failures;this.receipts=receipts;}}
  /**
   * Pairs the load message with a fresh quick package status so the readiness check runs on
   * current data after a load.
   */
  private static final class ProjectLoadResult{final String message;final Models.PackageStatus packageStatus;ProjectLoadResult(String message,Models.PackageStatus packageStatus){this.message=message;this.packageStatus=packageStatus;}}
  /**
   * The screen renders at once in a loading state, then again when the summaries load from disk on
   * the executor.
   */
  private void showSyncScreen(){renderSyncScreen(null);executor.submit(()->{try{SyncScreenData data=new SyncScreenData(workStore.syncStatusSummary(),workStore.pendingSummaries(),workStore.failedSyncSummaries(),workStore.syncedReceiptSummaries());main.post(()->renderSyncScreen(data));}catch(Exception e){CrashReporter.captureNonFatal(MainActivity.this,"sync-screen-load",e);main.post(()->{setStatus("Sync details failed: "+e.getMessage());toast("Sync details failed: "+e.getMessage());});}});}
  /**
   * A null data argument means the summaries are still loading, so the status falls back to the
   * cached summary.
   */
  private void renderSyncScreen(SyncScreenData data){
    LinearLayout root=baseRoot();statusBar=status("Sync manager - "+cachedWorkStats.pendingSyncCount+" pending upload(s)");root.addView(title("Sync manager"));root.addView(warning("Manual sync only. Uploads run when you tap Run sync now; reconnecting to WiFi will not start a blocking upload by itself."));root.addView(body("Current status: "+(data==null?cachedSyncStatusSummary:data.statusSummary)));root.addView(body("Local returned-work folder: "+AppConfig.returnedWorkDirectory().getAbsolutePath()));
    Button sync=primary("Run sync now");sync.setOnClickListener(v->runSync());Button dailyUpdate=primary("Daily Update");dailyUpdate.setOnClickListener(v->runDailyUpdate());Button refreshStatus=secondary("Refresh Project Status");refreshStatus.setOnClickListener(v->refreshProjectStatus());Button refresh=secondary("Refresh sync status");refresh.setOnClickListener(v->showSyncScreen());Button home=secondary("Back to readiness");home.setOnClickListener(v->showHome());root.addView(sync);root.addView(dailyUpdate);root.addView(refreshStatus);root.addView(refresh);root.addView(home);
    // With null data the screen stops after the pending header and shows a loading line. Each
    // pending row's "photo_count" label is rewritten to "Photos:" for display.
    root.addView(title("Pending uploads"));root.addView(body("Each pending row shows: Worked PDF, Photos:, template forms, and the local folder that will remain on the tablet until sync is confirmed."));if(data==null){root.addView(body("Loading sync details..."));setContentView(withFixedStatus(statusBar,root));return;}List<String> pending=data.pending;if(pending.isEmpty())root.addView(success("No pending uploads. All saved parcel work has either synced or has not been queued yet."));else for(String item:pending)root.addView(body(item.replace("photo_count","Photos:")));
    root.addView(title("Failed sync attempts"));List<String> failures=data.failures;if(failures.isEmpty())root.addView(success("No failed sync attempts recorded."));else{root.addView(warning("These rows remain local. Fix the error, then tap Run sync now."));for(String failure:failures)root.addView(warning(failure));}
    root.addView(title("Sync receipts"));List<String> receipts=data.receipts;if(receipts.isEmpty())root.addView(body("No sync receipts found yet."));else for(String receipt:receipts)root.addView(body(receipt));
    setContentView(withFixedStatus(statusBar,root));
  }
  /**
   * It does nothing without a session or connection, when nothing is pending, or while an
   * auto-sync is running. It uses its own autoSyncRunning flag, separate from syncInProgress. It
   * reports only when at least one submission uploaded.
   */
  private void autoSyncIfPossible(String reason){if(autoSyncRunning||supabase==null||syncManager==null||!supabase.hasSession()||!isOnline()||cachedWorkStats.pendingSyncCount==0)return;autoSyncRunning=true;syncExecutor.submit(()->{try{int synced=syncManager.autoSyncIfOnline(true);main.post(()->{autoSyncRunning=false;if(synced>0){setStatus("Auto-sync complete - "+synced+" submission(s) uploaded");toast("Auto-sync complete: "+synced+" submission(s)");}});}catch(Exception e){main.post(()->{autoSyncRunning=false;setStatus("Auto-sync failed: "+e.getMessage());toast("Auto-sync failed: "+e.getMessage());});}});}
  /**
   * The callback only posts an "online" status message, and uploads start from the sync buttons.
   * onAvailable runs off the UI thread, hence the post to main. The null check on networkCallback
   * prevents a second registration.
   */
  private void registerNetworkAutoSync(){try{ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);if(cm==null||networkCallback!=null)return;networkCallback=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(Network network){main.post(()->setStatus("Online - sync is ready when you tap Run sync now."));}};cm.registerDefaultNetworkCallback(networkCallback);}catch(Exception ignored){}}
  /**
   * The field is cleared even if unregistering throws, so a later register call can run again.
   */
  private void unregisterNetworkAutoSync(){try{ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);if(cm!=null&&networkCallback!=null)cm.unregisterNetworkCallback(networkCallback);}catch(Exception ignored){}networkCallback=null;}
  /**
   * Only the missing permissions are requested, under code 1001. Nothing is requested when both
   * are already granted.
   */
  private void requestCorePermissions(){List<String> perms=new ArrayList<>();if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)perms.add(Manifest.permission.CAMERA);if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)perms.add(Manifest.permission.ACCESS_FINE_LOCATION);if(!perms.isEmpty())requestPermissions(perms.toArray(new String[0]),1001);}
  /**
   * The newer of the last known GPS and network fixes is used. When neither exists,
   * updateLastLocation ignores the null and keeps the earlier fix.
   */
  private void captureLastKnownLocation(){try{LocationManager lm=(LocationManager) getSystemService(LOCATION_SERVICE);if(lm==null)return;if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)return;Location gps=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);Location net=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);updateLastLocation(bestLocation(gps,net));}catch(Exception ignored){}}
  /**
   * GPS updates come every 30 seconds or 5 meters, and network updates every 60 seconds or 25
   * meters. The flag is set only after both registrations succeed.
   */
  private void startLocationUpdates(){try{if(locationUpdatesStarted)return;if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)return;LocationManager lm=(LocationManager) getSystemService(LOCATION_SERVICE);if(lm==null)return;lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,30000L,5F,this);lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,60000L,25F,this);locationUpdatesStarted=true;}catch(Exception ignored){}}
  private void stopLocationUpdates(){try{LocationManager lm=(LocationManager) getSystemService(LOCATION_SERVICE);if(lm!=null)lm.removeUpdates(this);}catch(Exception ignored){}locationUpdatesStarted=false;}
  /**
   * Every fix goes through updateLastLocation, which feeds the map and the open draft.
   */
  @Override public void onLocationChanged(Location location){updateLastLocation(location);}
  @Override public void onStatusChanged(String provider,int status,Bundle extras){}
  /**
   * When a provider is turned on, its cached fix is read right away instead of waiting for the
   * next update.
   */
  @Override public void onProviderEnabled(String provider){captureLastKnownLocation();}
  @Override public void onProviderDisabled(String provider){}
  /**
   * The newer timestamp wins, and ties go to the first argument, which is GPS in
   * captureLastKnownLocation. A null on either side returns the other.
   */
  private Location bestLocation(Location one,Location two){if(one==null)return two;if(two==null)return one;return one.getTime()>=two.getTime()?one:two;}
  /**
   * A null fix is ignored, so the last good location and the draft's GPS fields stay in place.
   */
  private void updateLastLocation(Location location){if(location==null)return;lastLocation=location;if(activeMapView!=null)activeMapView.setUserLocation(location);if(activeDraft!=null){activeDraft.gpsHasFix=true;activeDraft.gpsLat=location.getLatitude();activeDraft.gpsLng=location.getLongitude();activeDraft.gpsAccuracy=location.getAccuracy();}}
  /**
   * Online means the active network reports connected. A missing service or any exception counts
   * as offline.
   */
  private boolean isOnline(){try{ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);NetworkInfo active=cm==null?null:cm.getActiveNetworkInfo();return active!=null&&active.isConnected();}catch(Exception ignored){return false;}}
  /**
   * The work shares the executor with PDF saves and stats refreshes, so it waits behind them. On
   * success the callback runs on the UI thread. On failure the error is recorded, shown in the
   * status bar and a toast, and the callback is not called.
   */
  private <T> void background(Callable<T> work,Callback<T> callback){executor.submit(()->{try{T result=work.call();main.post(()->callback.done(result));}catch(Exception e){CrashReporter.captureNonFatal(MainActivity.this,"background-task",e);CrashReporter.logAction("background-error "+e.getMessage());main.post(()->{setStatus("Error: "+e.getMessage());toast(e.getMessage());});}});}private interface Callback<T>{void done(T value);}
  private LinearLayout baseRoot(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(22,22,22,22);root.setBackgroundColor(Color.rgb(244,242,238));return root;}
  private ScrollView wrap(View child){ScrollView scroll=new ScrollView(this);scroll.addView(child);return scroll;}
  /**
   * The status view keeps its natural height and stays fixed. The scrolling content gets height 0
   * with weight 1, so it fills the rest of the screen.
   */
  private View withFixedStatus(TextView status,View scrollable){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));root.addView(wrap(scrollable),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));return root;}
  /**
   * This is the reverse of withFixedStatus: the content scrolls above and the bar stays pinned to
   * the bottom.
   */
  private View withParcelBottomBar(View content,View bottomBar){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.addView(wrap(content),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));root.addView(bottomBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return root;}
  /**
   * The left label names the current form, from activePdfMode, and the draft folder on a single
   * line. A null status view is replaced by a new one, and either way it is restyled as white 12sp
   * text aligned right.
   */
  private View renderParcelBottomStatusBar(Models.SubmissionDraft draft,TextView status){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(12,8,12,8);row.setBackgroundColor(Color.rgb(15,38,64));TextView folder=text(("new_construction".equals(activePdfMode)?"new construction":"mobile_home".equals(activePdfMode)?"mobile home":"property")+" - "+(draft==null||draft.folder==null?"":draft.folder.getAbsolutePath()),Color.WHITE,12,false);folder.setSingleLine(true);folder.setPadding(0,0,12,0);if(status==null)status=text("",Color.WHITE,12,true);final TextView statusView=status;statusView.setText(fieldStatusText(draft==null?"Parcel":"Parcel "+draft.parcel.parcelId));statusView.setTextColor(Color.WHITE);statusView.setTextSize(12);statusView.setPadding(12,0,0,0);statusView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(folder,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(statusView,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));return row;}
  private LinearLayout card(){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(20,18,20,18);card.setBackgroundColor(Color.WHITE);return card;}
  private TextView title(String value){return text(value,Color.rgb(15,38,64),28,true);}private TextView body(String value){return text(value,Color.rgb(40,40,40),16,false);}
  private TextView status(String value){TextView status=text(fieldStatusText(value),Color.WHITE,17,true);status.setPadding(18,14,18,14);status.setBackgroundColor(Color.rgb(15,38,64));return status;}
  /**
   * Each call checks connectivity and reads the cached stats, falling back to EMPTY if they are
   * missing. For example: "Online - 2 pending sync - Today 5 worked - 2 waiting - 3 synced -
   * Parcel 123", then the sync summary on a second line.
   */
  private String fieldStatusText(String value){return (isOnline()?"Online":"Offline")+" - "+(cachedWorkStats==null?ReturnedWorkStats.Stats.EMPTY:cachedWorkStats).pendingSyncCount+" pending sync - "+dailyWorkStatusChip()+" - "+value+"\n"+cachedSyncStatusSummary;}
  /**
   * The counts come from the last background stats refresh, not from disk at call time.
   */
  private String dailyWorkStatusChip(){ReturnedWorkStats.Stats stats=cachedWorkStats==null?ReturnedWorkStats.Stats.EMPTY:cachedWorkStats;return "Today "+stats.workedTodayCount+" worked - "+stats.pendingSyncCount+" waiting - "+stats.syncedTodayCount+" synced";}
  /**
   * Unlike the chip, these read counts directly from the work store on the calling thread.
   */
  private int todayWorkedCount(){return workStore.todayWorkedCount();}
  private int syncedTodayCount(){return workStore.syncedTodayCount();}
  private TextView success(String value){TextView label=text(value,Color.rgb(30,110,55),18,true);label.setPadding(12,10,12,10);return label;}
  private TextView warning(String value){TextView label=text(value,Color.rgb(130,30,30),16,true);label.setPadding(12,10,12,10);return label;}
  private TextView text(String value,int color,int size,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextColor(color);view.setTextSize(size);view.setPadding(0,8,0,8);if(bold)view.setTypeface(Typeface.DEFAULT_BOLD);return view;}
  private EditText input(String hint){EditText edit=new EditText(this);edit.setHint(hint);edit.setTextSize(18);edit.setSingleLine(false);edit.setPadding(14,12,14,12);return edit;}private CheckBox check(String text,boolean checked){CheckBox c=new CheckBox(this);c.setText(text);c.setTextSize(16);c.setChecked(checked);return c;}
  /**
   * secondary buttons are the same as primary ones. setStatus does nothing before any status view
   * exists. The stats refresh runs on the executor: the status store first syncs from the work
   * store, and then the stats and summary are read. The volatile cache fields are assigned on the
   * UI thread, and the optional "Status updated" text shows only when asked for. A refresh failure
   * is only logged and leaves the previous cached values in place.
   */
  private Button primary(String text){Button b=new Button(this);b.setText(text);b.setTextSize(18);b.setAllCaps(false);return b;}private Button secondary(String text){return primary(text);}private void setButtonReady(Button b,boolean ready){b.setEnabled(ready);b.setAlpha(ready?1f:0.45f);}private Button compactButton(String text){Button b=primary(text);b.setTextSize(14);return b;}private String yesNo(boolean b){return b?"yes":"no";}private void setStatus(String value){if(statusBar!=null)statusBar.setText(fieldStatusText(value));}private void refreshReturnedWorkStatsAsync(boolean showToast){executor.submit(()->{try{if(statusStore!=null)statusStore.refreshFromWorkStore(workStore);ReturnedWorkStats.Stats stats=workStore.returnedWorkStats();String syncSummary=workStore.syncStatusSummary();main.post(()->{cachedWorkStats=stats;cachedSyncStatusSummary=syncSummary;if(showToast&&statusBar!=null)statusBar.setText(fieldStatusText("Status updated"));});}catch(Exception e){CrashReporter.captureNonFatal(MainActivity.this,"returned-work-stats",e);CrashReporter.logAction("returned-work-stats-failed "+e.getMessage());}});}private volatile ReturnedWorkStats.Stats cachedWorkStats=ReturnedWorkStats.Stats.EMPTY;private volatile String cachedSyncStatusSummary="No successful sync yet.";private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
