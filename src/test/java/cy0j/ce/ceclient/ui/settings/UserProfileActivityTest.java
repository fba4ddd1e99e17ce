/*
 * Tests the profile screen reached from the main screen's side menu: a profile refreshed from the
 * server and a name edit, an avatar from the gallery and the camera cropped and uploaded, logout,
 * and a session ended by a sign-in elsewhere. open keeps both controllers in fields, so tests can
 * recreate the profile as the system does behind another app and resume the main screen after
 * logout. MediaProvider answers the media store's call for the camera path, and jpeg writes test
 * photos.
 */
package cy0j.ce.ceclient.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.imgcrop.CropImage;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.MD5;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.main.MainActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class UserProfileActivityTest extends AppTestBase {

	/**
	 * The server's profile query, used to check what the server holds after an edit.
	 */
	private static final String USER_INFO = "/QuickService/rest/user/userInfo.do?method=getUserInfo";

	private ActivityController<MainActivity> main;
	private ActivityController<UserProfileActivity> screen;

	/** After signIn(), opens the profile as the user does: side menu, then the user header. */
	private UserProfileActivity open() {
		// signIn leaves the main screen's start intent queued on the application, and main is
		// built from it.
		main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		click(main.get(), R.id.btn_menu);
		click(main.get(), R.id.layout_user_info);
		// Main is paused as it would be under the profile; the logout test resumes it.
		main.pause();
		screen = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		return screen.get();
	}

	@Test
	public void showsRefreshedProfileAndEditsName() throws Exception {
		signIn();
		// The stored name is made stale, so waiting for "张三" proves the screen refreshes from the
		// server.
		UserInfo stale = CurrentUserManager.getCurrentUser();
		stale.setPersonName("旧名");
		CurrentUserManager.setCurrentUser(stale);
		UserProfileActivity profile = open();
		waitFor(() -> text(profile, R.id.txt_person_name).equals("张三"));
		assertEquals("普通会员", text(profile, R.id.txt_user_level));
		assertEquals(R.drawable.icon_crown_1, shadowOf(((ImageView) profile.findViewById(R.id.img_level))
				.getDrawable()).getCreatedFromResId());
		// Bar and text must agree; for example progress 40 shows "40%".
		int progress = ((ProgressBar) profile.findViewById(R.id.progress_next_level)).getProgress();
		assertTrue(progress > 0);
		assertEquals(progress + "%", text(profile, R.id.txt_percent_next_level));

		click(profile, R.id.btn_modify_person_name);
		// An empty name is refused by toast; after a valid one the field is disabled again and
		// both the local user and the server hold it.
		type(profile, R.id.txt_person_name, "");
		click(profile, R.id.btn_confirm_modify_person_name);
		assertEquals("请填写姓名", toast());
		type(profile, R.id.txt_person_name, "王五");
		click(profile, R.id.btn_confirm_modify_person_name);
		waitFor(() -> !profile.findViewById(R.id.txt_person_name).isEnabled());
		assertEquals("王五", CurrentUserManager.getCurrentUser().getPersonName());
		assertEquals("王五", RequestHelper.sendRequest(USER_INFO, null).getDataObject().getString("personName"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded as on a device
	public void avatarFromGalleryAndCameraIsCroppedAndUploaded() throws Exception {
		signIn();
		UserProfileActivity profile = open();
		Intent pick = chooseAvatarSource(profile, R.id.item_photo);
		// The gallery result goes to the rebuilt activity, so the pick must survive recreation.
		profile = screen.recreate().get(); // rebuilt behind the gallery
		File photo = jpeg(new File(profile.getCacheDir(), "photo.jpg"), 300, 200);
		// The gallery returns a file Uri, and the screen then starts CropImage with it.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent cropIntent = shadowOf(profile).getNextStartedActivity();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		// After rotating and saving, the result is square even though the photo is 300×200.
		click(crop, R.id.rotateLeft);
		click(crop, R.id.save);
		Intent cropped = shadowOf(crop).getResultIntent();
		Bitmap square = BitmapFactory.decodeFile(cropped.getStringExtra("image-path"));
		assertEquals(square.getWidth(), square.getHeight());
		// Handing the crop result back starts the upload; uploaded(null) accepts any avatar id.
		shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), cropped);
		String first = uploaded(null);

		// Android first hands a camera's file:// output to the media provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The camera intent carries EXTRA_OUTPUT; a 100×100 JPEG is written there as the camera
		// would.
		Intent capture = chooseAvatarSource(profile, R.id.item_camera);
		profile = screen.recreate().get(); // rebuilt behind the camera
		String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		jpeg(new File(shot), 100, 100);
		// The camera returns no data; the screen takes the output path and passes it to the crop
		// screen.
		shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
		cropIntent = shadowOf(profile).getNextStartedActivity();
		assertEquals(shot, cropIntent.getStringExtra("image-path"));
		// The crop result is given with the same path, and the second upload must yield an id
		// other than first.
		shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra("image-path", shot));
		uploaded(first);
	}

	@Test
	public void logoutEndsSession() throws Exception {
		signIn();
		UserProfileActivity profile = open();
		click(profile, R.id.link_logout);
		assertEquals("是否退出当前登录？", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		// Confirming finishes the profile, starts the main screen, and clears the current user,
		// the push alias, push itself and DBHelper's static instance.
		assertTrue(dialog().findViewById(R.id.btn_confirm).performClick());
		assertTrue(profile.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertNull(CurrentUserManager.getCurrentUser());
		assertNull(JPushInterface.getAlias(null));
		assertTrue(JPushInterface.isPushStopped(null));
		// The instance is a private static field, so it is read by reflection.
		Field db = DBHelper.class.getDeclaredField("mDbInstance");
		db.setAccessible(true);
		assertNull(db.get(null));
		// Resumed, the main screen shows the signed-out label.
		main.resume();
		assertEquals("立即登录", text(main.get(), R.id.txt_user_name));
	}

	@Test
	public void expiredSessionLeadsToSignIn() throws Exception {
		signIn();
		UserProfileActivity profile = open();
		// The same user signs in on another phone, which ends this session.
		RequestHelper.sendRequest("/QuickService/platform/auth/authAction.do?method=loginForCustomer",
				ParamBuilder.buildParam("userId", CUSTOMER).append("password", MD5.encrypt(PASSWORD)).toHashMap());
		// The name change is the next server request; it gets the session-timeout toast, clears
		// the user and starts the login screen.
		click(profile, R.id.btn_modify_person_name);
		type(profile, R.id.txt_person_name, "王五");
		click(profile, R.id.btn_confirm_modify_person_name);
		waitFor(() -> profile.getString(R.string.session_timeout).equals(toast()));
		assertNull(CurrentUserManager.getCurrentUser());
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Taps the avatar, then the chosen source in the dialog, and returns the started intent for
	 * the later receiveResult.
	 */
	private static Intent chooseAvatarSource(UserProfileActivity profile, int item) {
		click(profile, R.id.img_avator);
		assertTrue(dialog().findViewById(item).performClick());
		return shadowOf(profile).getNextStartedActivity();
	}

	/** Waits until an avatar other than before is set and its thumbnail shown; returns its id. */
	private static String uploaded(String before) {
		// After a new id appears, the toast is checked, then a memory-cache key starting with the
		// thumbnail URL shows the thumbnail was loaded.
		waitFor(() -> {
			String id = CurrentUserManager.getCurrentUser().getAvatorId();
			return id != null && !id.equals(before);
		});
		assertEquals("上传成功", toast());
		String thumb = UrlConstants.getImageThumbUrl(CurrentUserManager.getCurrentUser().getAvatorId());
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(thumb)));
		return CurrentUserManager.getCurrentUser().getAvatorId();
	}

	/** Stands for the media provider, absent here: scanFile gets back the file's own Uri. */
	public static class MediaProvider extends SearchRecentSuggestionsProvider {
		@Override
		public boolean onCreate() {
			// Returning true reports the provider as started.
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method gets the same answer: arg is taken as a file path.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap compressed at quality 90; only its size matters to the tests.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
