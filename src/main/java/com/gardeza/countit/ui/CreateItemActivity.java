/*
 * Lets the user create a new inventory item, or edit one passed in the launching intent as
 * "extra_item", and writes the form back through ItemsManager. onCreate reads the intent, and
 * setUIComponents fills the form and makes this activity the listener for clicks, selections and
 * checkbox changes. onClick then branches on the view id to open dialogs, store screens, the
 * barcode scanner or the image picker. Their results come back through onActivityResult and
 * onRequestPermissionsResult and land in shared fields: mPickedCategories, mEventRecurrence with
 * mEventAction, mLatestColor, and the image path stored as imagePicker's tag. saveItem reads these
 * fields and the text fields, requires the "limits" purchase for decimal values, and finishes with
 * RESULT_OK only after a successful save.
 */
package com.gardeza.countit.ui;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.automation.Action;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.adapters.CategoriesPickerAdapter;
import com.gardeza.countit.ui.adapters.ColorsAdapter;
import com.gardeza.countit.ui.components.RecurrenceViewGroup;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.CategoryComparator;
import com.gardeza.countit.util.FileUtils;
import com.gardeza.countit.util.IntentUtils;
import com.gardeza.countit.util.Utils;
import com.gardeza.iap.iap.InAppPurchaseActivityHelper;
import com.gardeza.iap.iap.InAppPurchasesManager;
import com.gardeza.iap.iap.PremiumLayout;
import com.gardeza.iap.iap.StoreActivity;
import com.gardeza.iap.iap.StoreFragment;
import com.gardeza.inventory.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * One instance serves as the color-selection, click, check-change and purchase listener, so each
 * callback branches on the id of the view or button that fired it.
 */
public class CreateItemActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, InAppPurchaseActivityHelper.InAppPurchaseListener {

	/**
	 * Bundle key under which the picked category list survives recreation of the activity.
	 */
	private static final String EXTRA_CATEGORIES = "EXTRA_CATEGORIES";

	/**
	 * Request code for CategoryManagerActivity; its result reloads the picker adapter and drops
	 * picked categories that are no longer in ItemsManager's category list.
	 */
	private final static int REQUEST_MANAGER_CATEGORIES = 4;

	private GridSpinner mSpColor;
	private TextView mCategoriesSpinner;
	private ImageView mUnlock;
	private ImageView mUnlockMax;
	private ImageView mUnlockMin;
	private ImageView mUnlockCategories;
	private ColorsAdapter mAdapter;
	private CategoriesPickerAdapter mCategoriesAdapter;
	private TextView mItemName;
	private TextView mItemReference;
	private TextView mItemIncrement;
	private TextView mItemUnitaryValue;
	private TextView mItemInitial;
	private TextView mItemCurrent;
	/**
	 * Item being edited, or null in create mode; this null check chooses the title, the menu, the
	 * form prefill and whether saveItem adds or updates.
	 */
	private Item mEditedItem;
	/**
	 * Chosen color as an ARGB int. It starts at the edited item's color or 0xffffffff, and it
	 * changes through spinner selection and the color picker dialog.
	 */
	private int mLatestColor;
	private CheckBox mCbLimit;
	private EditText mEditLimit;
	private CheckBox mCbLimitMin;
	private EditText mEditLimitMin;
	private CheckBox mCbRequestDescription;
	private ColorPickerDialog mColorDialog;
	/**
	 * Categories chosen for the item. This is null until it is set from the edited item, the
	 * "extra_category" value, the category dialog or restored state, and saveItem assigns the list
	 * as it stands to the item.
	 */
	private ArrayList<Category> mPickedCategories;
	private EditText mNote;
	/**
	 * Its tag holds the selected image path, which is set only by updateImagePicker and read by
	 * saveItem.
	 */
	private ImageView imagePicker;
	private ImageView imagePickerLock;
	private static final int REQUEST_CODE_CAMERA = 10;
	private static final int REQUEST_CODE_GALLERY = 11;
	/**
	 * Absolute path of the file handed to the camera app; it is kept from the capture launch until
	 * onActivityResult, which uses it and then clears it.
	 */
	private String createdPhotoPath;
	/**
	 * Parsed recurrence rule, or null when there is none; saveItem stores it back with toString,
	 * and updateEventRecurrence always sets or clears it together with mEventAction.
	 */
	private EventRecurrence mEventRecurrence;
	private Action mEventAction;
	private TextView tvRecurrenceValue;
	private PremiumLayout recurrenceLock;
	private ImageView imagePickerDelete;

	/**
	 * Receives lifecycle calls and activity results for the purchase flow; it is created at the
	 * end of onCreate, before onStart, onResume or onActivityResult can use it.
	 */
	private InAppPurchaseActivityHelper inAppPurchaseActivityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_item);

		if (getIntent().hasExtra("extra_item")) {
			mEditedItem = (Item) getIntent().getSerializableExtra("extra_item");
		} else {
			mEditedItem = null;
		}
		// setUIComponents and setActionBar both read mEditedItem, so the intent extra must be read
		// before they run.
		setUIComponents();
		setActionBar();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		inAppPurchaseActivityHelper = new InAppPurchaseActivityHelper(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the categories loaded in setUIComponents with the user's unsaved selection and
		// redraws the summary text.
		if (savedInstanceState.containsKey(EXTRA_CATEGORIES)) {
			mPickedCategories = (ArrayList<Category>) savedInstanceState.getSerializable(EXTRA_CATEGORIES);
			updateCategoriesSpinner();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPickedCategories != null) {
			outState.putSerializable(EXTRA_CATEGORIES, mPickedCategories);
		}
	}

	/**
	 * Shared ordering used to sort mPickedCategories in place before the summary text is built.
	 */
	private static final CategoryComparator CATEGORY_COMPARATOR = new CategoryComparator();

	private void setUIComponents() {
		mItemName = (TextView) findViewById(R.id.tv_name);
		mItemReference = (TextView) findViewById(R.id.tv_reference);
		mItemInitial = (TextView) findViewById(R.id.tv_initial_value);
		mItemCurrent = (TextView) findViewById(R.id.tv_current_value);
		mItemIncrement = (TextView) findViewById(R.id.tv_increment_value);
		mItemUnitaryValue = (TextView) findViewById(R.id.tv_value_value);
		mSpColor = (GridSpinner) findViewById(R.id.sp_colors);
		mCategoriesSpinner = (TextView) findViewById(R.id.sp_categories);

		mUnlock = (ImageView) findViewById(R.id.iv_unlock);
		mUnlockMax = (ImageView) findViewById(R.id.iv_unlock_max);
		mUnlockMin = (ImageView) findViewById(R.id.iv_unlock_min);
		mUnlockCategories = (ImageView) findViewById(R.id.iv_unlock_categories);

		mCbLimit = (CheckBox) findViewById(R.id.cb_max_value);
		mEditLimit = (EditText) findViewById(R.id.et_max_value);

		mCbLimitMin = (CheckBox) findViewById(R.id.cb_min_value);
		mEditLimitMin = (EditText) findViewById(R.id.et_min_value);

		mCbRequestDescription = (CheckBox) findViewById(R.id.cb_request_description);

		mNote = (EditText) findViewById(R.id.et_note);

		recurrenceLock = (PremiumLayout) findViewById(R.id.pl_recurrence);
		// The premium layout is keyed to the "recurrent" SKU, and its unlock button opens the
		// store at that same product.
		recurrenceLock.setSku("recurrent");
		recurrenceLock.setUnlockClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StoreFragment.newInstance("recurrent").show(getSupportFragmentManager(),
						"store");
			}
		});

		tvRecurrenceValue = (TextView) findViewById(R.id.tv_recurrence_value);
		tvRecurrenceValue.setOnClickListener(this);

		imagePicker = (ImageView) findViewById(R.id.iv_image_picker);
		imagePicker.setOnClickListener(this);
		imagePickerDelete = (ImageView) findViewById(R.id.iv_delete);
		imagePickerDelete.setOnClickListener(this);
		imagePickerLock = (ImageView) findViewById(R.id.iv_image_picker_unlock);

		// In edit mode the categories are reloaded from ItemsManager by item id, and the
		// current-value row, which stays hidden for new items, is shown.
		if (mEditedItem != null) {
			mPickedCategories = ItemsManager.getInstance(this).getItemCategories(mEditedItem.id);
			mItemName.setText(mEditedItem.title);
			mItemReference.setText(mEditedItem.reference);
			mItemInitial.setText(Utils.formatNumberToEditText(mEditedItem.initial));
			mItemCurrent.setText(Utils.formatNumberToEditText(mEditedItem.current));
			mItemIncrement.setText(Utils.formatNumberToEditText(mEditedItem.increment));
			mItemUnitaryValue.setText(Utils.formatNumberToEditText(mEditedItem.unitaryValue));
			mNote.setText(mEditedItem.notes);
			findViewById(R.id.tv_current_title).setVisibility(View.VISIBLE);
			mItemCurrent.setVisibility(View.VISIBLE);
			// A stored color of 0 falls back to 0xffffffff, so the spinner always has a color to
			// select.
			mLatestColor = mEditedItem.color != 0x00000000 ? mEditedItem.color : 0xffffffff;
			// Visibility is set by hand here because the checkbox listener is attached only at the
			// end of this method, so the setChecked call below does not trigger onCheckedChanged.
			if (mEditedItem.hasLimit) {
				mEditLimit.setText(Utils.formatNumberToEditText(mEditedItem.limit));
				mEditLimit.setVisibility(View.VISIBLE);
			} else {
				mEditLimit.setVisibility(View.INVISIBLE);
			}
			mCbLimit.setChecked(mEditedItem.hasLimit);

			if (mEditedItem.hasLimitMin) {
				mEditLimitMin.setText(Utils.formatNumberToEditText(mEditedItem.limitMin));
				mEditLimitMin.setVisibility(View.VISIBLE);
			} else {
				mEditLimitMin.setVisibility(View.INVISIBLE);
			}
			mCbLimitMin.setChecked(mEditedItem.hasLimitMin);

			mCbRequestDescription.setChecked(mEditedItem.requestDescription);

			findViewById(R.id.focus_catcher).requestFocus();

			// Action.valueAt converts the stored ordinal back to an Action; saveItem writes it
			// with ordinal(), using 0 when there is no action.
			updateEventRecurrence(mEditedItem.recurrence, Action.valueAt(mEditedItem.recurrenceAction));

			updateImagePicker(mEditedItem.imagePath);
		} else {
			mLatestColor = 0xffffffff;
			mEditLimit.setVisibility(View.INVISIBLE);
			mEditLimitMin.setVisibility(View.INVISIBLE);

			// A new item opened from a category starts with that category already picked; -1 means
			// no category extra was passed.
			if (getIntent().getIntExtra("extra_category", -1) != -1) {
				mPickedCategories = new ArrayList<Category>();
				mPickedCategories
						.add(ItemsManager.getInstance(this).getCategory(getIntent().getIntExtra("extra_category", -1)));
			}

			// Sets the recurrence fields to null and shows the "none" label.
			updateEventRecurrence(null, null);

			updateImagePicker(null);
		}

		updateCategoriesSpinner();

		// Color choices come from PreferencesManager, and the adapter is kept in mAdapter because
		// later selection, add and indexOf calls all go through it.
		mSpColor.setAdapter(mAdapter = new ColorsAdapter(PreferencesManager.getColors(this), this));
		mSpColor.setOnItemSelectedListener(this);
		mSpColor.setOnAddListener(this);
		// Selects the position of mLatestColor in the adapter's color list.
		mSpColor.setSelection(mAdapter.indexOf(mLatestColor));
		mCategoriesSpinner.setOnClickListener(this);

		mUnlock.setOnClickListener(this);
		mUnlockMax.setOnClickListener(this);
		mUnlockMin.setOnClickListener(this);
		mUnlockCategories.setOnClickListener(this);
		// These listeners are attached after the prefill, so the setChecked calls above do not
		// reach onCheckedChanged.
		mCbLimit.setOnCheckedChangeListener(this);
		mCbLimitMin.setOnCheckedChangeListener(this);

		findViewById(R.id.bt_reference).setOnClickListener(this);

		imagePickerLock.setOnClickListener(this);
	}

	private void setActionBar() {
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		if (mEditedItem != null) {
			getSupportActionBar().setTitle(R.string.ab_edit_item);
		} else {
			getSupportActionBar().setTitle(R.string.ab_new_item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inAppPurchaseActivityHelper.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		inAppPurchaseActivityHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		inAppPurchaseActivityHelper.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Create mode and edit mode inflate different action menus.
		inflater.inflate(mEditedItem == null ? R.menu.create_item_activity_actions : R.menu.edit_item_activity_actions,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Timber.d("fetched=" + item.getItemId());
		// Confirm saves the item, and the widget is refreshed even when saveItem stored nothing;
		// every other menu item, including home/up, closes with the discard animation.
		if (item.getItemId() == R.id.action_confirm) {
			saveItem();
			ActivityUtils.updateWidget(getApplicationContext());
		} else {
			finish();
			overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_discard);
		}
		return true;
	}

	/**
	 * Validates the form, then either builds a new Item or writes into mEditedItem. An empty name
	 * together with an empty reference stops with a toast; a name of "" with a reference of "A1"
	 * passes.
	 */
	private void saveItem() {
		double initialValue;
		double currentValue;
		double incrementValue;
		double unitaryValue;

		boolean isSaved = false;

		String name = mItemName.getText().toString();
		String reference = mItemReference.getText().toString();
		String notes = mNote.getText().toString();

		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(reference)) {
			Toast.makeText(getApplicationContext(), R.string.item_save_name_problem, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// An empty or non-numeric value in any of the four fields, such as "1,5", aborts
				// with a toast and leaves the form as it is.
				initialValue = Double.parseDouble(mItemInitial.getText().toString());
				currentValue = Double.parseDouble(mItemCurrent.getText().toString());
				incrementValue = Double.parseDouble(mItemIncrement.getText().toString());
				unitaryValue = Double.parseDouble(mItemUnitaryValue.getText().toString());
			} catch (NumberFormatException ignored) {
				Toast.makeText(getApplicationContext(), R.string.item_save_number_problem, Toast.LENGTH_SHORT).show();
				return;
			}
			String limit = mEditLimit.getText().toString();
			String limitMin = mEditLimitMin.getText().toString();

			if (mEditedItem == null) {
				Item item = new Item();
				item.initial = initialValue;
				// A new item's current value starts equal to its initial value, even though the
				// current field was parsed above.
				item.current = initialValue;
				item.increment = incrementValue;
				item.unitaryValue = unitaryValue;
				item.title = name;
				item.reference = reference;
				item.color = mLatestColor;
				item.notes = notes;
				// A limit is active only when the box is ticked and the text is non-empty. Ticked
				// with empty text gives hasLimit false and limit 0; unticked with "10" stores
				// limit 10 with hasLimit false.
				item.hasLimit = !TextUtils.isEmpty(limit) && mCbLimit.isChecked();
				try {
					item.limit = Double.parseDouble(limit);
				} catch (NumberFormatException ignored) {
					item.limit = 0d;
				}

				item.hasLimitMin = !TextUtils.isEmpty(limitMin) && mCbLimitMin.isChecked();
				try {
					item.limitMin = Double.parseDouble(limitMin);
				} catch (NumberFormatException ignored) {
					item.limitMin = 0d;
				}
				item.requestDescription = mCbRequestDescription.isChecked();
				item.categories = mPickedCategories;
				item.recurrence = mEventRecurrence == null ? null : mEventRecurrence.toString();
				item.recurrenceAction = mEventAction == null ? 0 : mEventAction.ordinal();
				// The image path comes from the tag that updateImagePicker set, and it is null
				// when no image is chosen.
				item.imagePath = imagePicker.getTag() != null ? (String) imagePicker.getTag() : null;

				// Adding requires the "limits" SKU or four whole numbers as judged by
				// Utils.isDecimal. For example, an increment of 0.5 without the SKU opens the
				// store prompt and saves nothing.
				if (getInAppPurchaseManager().hasSku("limits")
						|| (!Utils.isDecimal(initialValue) && !Utils.isDecimal(currentValue))
								&& !Utils.isDecimal(incrementValue) && !Utils.isDecimal(unitaryValue)) {
					ItemsManager.getInstance(getApplicationContext()).addItem(item);
					Toast.makeText(getApplicationContext(), R.string.item_save_success, Toast.LENGTH_SHORT).show();
					isSaved = true;
				} else {
					showDecimalsDialog();
				}
			} else {
				mEditedItem.initial = initialValue;
				mEditedItem.current = currentValue;
				mEditedItem.increment = incrementValue;
				mEditedItem.unitaryValue = unitaryValue;
				mEditedItem.title = name;
				mEditedItem.reference = reference;
				mEditedItem.color = mLatestColor;
				mEditedItem.hasLimit = !TextUtils.isEmpty(limit) && mCbLimit.isChecked();
				mEditedItem.notes = notes;

				try {
					mEditedItem.limit = Double.parseDouble(limit);
				} catch (NumberFormatException ignored) {
					mEditedItem.limit = 0d;
				}
				mEditedItem.hasLimitMin = !TextUtils.isEmpty(limitMin) && mCbLimitMin.isChecked();

				try {
					mEditedItem.limitMin = Double.parseDouble(limitMin);
				} catch (NumberFormatException ignored) {
					mEditedItem.limitMin = 0d;
				}
				mEditedItem.requestDescription = mCbRequestDescription.isChecked();
				mEditedItem.categories = mPickedCategories;
				// The old rule is kept so updateItem is told to rebuild the recurrence only when
				// the rule string changed; changing only the action leaves the flag false.
				String previousRecurrenceRule = mEditedItem.recurrence;
				mEditedItem.recurrence = mEventRecurrence == null ? null : mEventRecurrence.toString();
				mEditedItem.recurrenceAction = mEventAction == null ? 0 : mEventAction.ordinal();
				mEditedItem.imagePath = imagePicker.getTag() != null ? (String) imagePicker.getTag() : null;

				// In the edit path only the initial, current and increment values are checked for
				// decimals.
				if (getInAppPurchaseManager().hasSku("limits")
						|| (!Utils.isDecimal(initialValue) && !Utils.isDecimal(currentValue))
								&& !Utils.isDecimal(incrementValue)) {
					// update recurrence params if we changed recurrence settings in dialog
					boolean updateRecurrence = !TextUtils.equals(previousRecurrenceRule, mEditedItem.recurrence);
					ItemsManager.getInstance(getApplicationContext()).updateItem(mEditedItem, false,
							LogEvent.EventType.EDIT, null, true, updateRecurrence);
					Toast.makeText(getApplicationContext(), R.string.item_update_success, Toast.LENGTH_SHORT).show();
					isSaved = true;
				} else {
					showDecimalsDialog();
				}
			}
		}

		// Only a successful save sets RESULT_OK and finishes; a validation failure or the decimals
		// prompt leaves the activity open with the input intact.
		if (isSaved) {
			setResult(RESULT_OK);

			finish();
			overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_side_left_out);
		}
	}

	@Override
	String getActivityName() {
		return "CreateItemActivity";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_discard);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Maps the spinner position to its color through the adapter; the color reaches the item
		// only when saveItem runs.
		mLatestColor = mAdapter.getItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_add) {
			// The picker opens at the current color with alpha editing hidden.
			mColorDialog = new ColorPickerDialog(this, mLatestColor);
			mColorDialog.setAlphaSliderVisible(false);
			mColorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A color not yet in the list is appended to the adapter, selected and
							// persisted through PreferencesManager, so later forms offer it too; a
							// color already in the list is only selected.
							int selected = mColorDialog.getColor();
							int position = mAdapter.indexOf(selected);
							if (position == -1) {
								mLatestColor = selected;
								int index = mAdapter.add(mLatestColor);
								mSpColor.setSelection(index);
								PreferencesManager.addColor(mLatestColor, getApplicationContext());
							} else {
								mSpColor.setSelection(position);
							}
							dialog.dismiss();
						}
					});
			mColorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel selects mLatestColor's position in the spinner again.
							mSpColor.setSelection(mAdapter.indexOf(mLatestColor));
							dialog.dismiss();
						}
					});
			mColorDialog.show();
		} else if (v.getId() == R.id.iv_unlock) {
			StoreFragment.newInstance("categories").show(getSupportFragmentManager(),
					"store");
		} else if (v.getId() == R.id.iv_unlock_max) {
			StoreFragment.newInstance("limits").show(getSupportFragmentManager(), "store");
		} else if (v.getId() == R.id.iv_unlock_min) {
			StoreFragment.newInstance("limits").show(getSupportFragmentManager(), "store");
		} else if (v.getId() == R.id.iv_unlock_categories) {
			StoreFragment.newInstance("categories").show(getSupportFragmentManager(), "store");
		} else if (v.getId() == R.id.iv_image_picker_unlock) {
			// The image picker lock opens the store for the "categories" SKU, the same SKU that
			// updateUiAccordingToInAppPurchases uses to hide this lock.
			StoreFragment.newInstance("categories").show(getSupportFragmentManager(), "store");
		} else if (v.getId() == R.id.sp_categories) {
			showCategoryDialog();
		} else if (v.getId() == R.id.bt_reference) {
			// When the check fails nothing starts here; onRequestPermissionsResult starts the
			// scanner for request code 21 once the permission is granted.
			if (Utils.checkCameraPermission(this)) {
				// barcode scanner request
				startActivityForResult(BarCodePickerScannerActivity.createActivity(this), Constants.REQUEST_CODE_PICK_REFERENCE);
			}
		} else if (v.getId() == R.id.tv_recurrence_value) {
			showRecurrenceDialog();
		} else if (v.getId() == R.id.iv_delete) {
			updateImagePicker(null);
		} else if (v.getId() == R.id.iv_image_picker) {
			if (Utils.checkCameraAndStoragePermission(this)) {
				pickImage();
			}
		}
	}

	/**
	 * Offers camera or gallery. The camera branch creates the target file first, and the
	 * FileProvider authority must match the provider the app declares, or getUriForFile throws.
	 */
	private void pickImage() {
		new MaterialDialog.Builder(this).title(R.string.import_image).items(R.array.image_selection)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						if (which == 0) {
							// Camera
							try {
								File photoFile = FileUtils.generateImageFile(getApplicationContext());
								createdPhotoPath = photoFile.getAbsolutePath();
								Uri photoURI = FileProvider.getUriForFile(CreateItemActivity.this,
										"com.gardeza.inventory.android.fileprovider", photoFile);
								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								// Capture starts only if some app can handle the intent; otherwise
								// nothing happens, and createdPhotoPath keeps the new path.
								if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
									startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
								}
							} catch (IOException ex) {
								Toast.makeText(CreateItemActivity.this, R.string.create_file_error,
										Toast.LENGTH_SHORT).show();
							}

						} else if (which == 1) {
							// Gallery
							startActivityForResult(Intent.createChooser(IntentUtils.createGalleryPickerIntent(),
									getString(R.string.gallery_open_multiple)), REQUEST_CODE_GALLERY);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase helper handles its own results first, and when it reports that it did,
		// nothing else in this method runs.
		if (inAppPurchaseActivityHelper.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		// This runs for any result code, but only after the category dialog has created
		// mCategoriesAdapter.
		if (requestCode == REQUEST_MANAGER_CATEGORIES) {
			if (mCategoriesAdapter != null) {
				List<Category> currentCategories = ItemsManager.getInstance(this).getCategories();
				mCategoriesAdapter.updateData(currentCategories);
				if (mPickedCategories != null && mPickedCategories.size() > 0) {
					// Removes picked categories missing from the fresh list, using contains. The
					// a-- keeps the index on the element that shifted down: with [A, B, C] and B
					// gone, B is removed at index 1, a returns to 0, and the next pass checks C at
					// index 1.
					for (int a = 0; a < mPickedCategories.size(); a++) {
						if (!currentCategories.contains(mPickedCategories.get(a))) {
							mPickedCategories.remove(a);
							a--;
						}
					}
					updateCategoriesSpinner();
				}
			}
		}

		// Each branch below reads the returned data only for RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_PICK_REFERENCE) {
				mItemReference.setText(data.getStringExtra("extra_code"));
			} else if (requestCode == REQUEST_CODE_GALLERY) {
				// The gallery Uri is turned into a file path by FileUtils before it becomes the
				// tag.
				updateImagePicker(FileUtils.getFilePathFromUri(data.getData(), getApplicationContext()));
			} else if (requestCode == REQUEST_CODE_CAMERA) {
				// The camera wrote into the file created before launch, so its stored path is used
				// and then cleared.
				updateImagePicker(createdPhotoPath);
				createdPhotoPath = null;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (button.getId() == R.id.cb_max_value) {
			mEditLimit.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		} else if (button.getId() == R.id.cb_min_value) {
			mEditLimitMin.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Sorts mPickedCategories in place, which also fixes the order saveItem stores, and joins the
	 * names, for example "Food, Tools"; a null or empty list shows the "none" text.
	 */
	private void updateCategoriesSpinner() {
		if (mPickedCategories == null || mPickedCategories.size() == 0) {
			mCategoriesSpinner.setText(R.string.category_none);
		} else {
			Collections.sort(mPickedCategories, CATEGORY_COMPARATOR);
			StringBuilder builder = new StringBuilder();
			for (int a = 0; a < mPickedCategories.size(); a++) {
				builder.append(mPickedCategories.get(a).getName());
				if (a != (mPickedCategories.size() - 1)) {
					builder.append(", ");
				}
			}
			mCategoriesSpinner.setText(builder.toString());
		}
	}

	/**
	 * Offers the store for the "limits" SKU; request code 5 has no branch of its own in
	 * onActivityResult.
	 */
	private void showDecimalsDialog() {
		new MaterialDialog.Builder(this).title(R.string.premium_store).content(R.string.decimals_message)
				.cancelable(true).positiveText(R.string.check).negativeText(R.string.cancel).autoDismiss(true)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startActivityForResult(StoreActivity.newInstance(CreateItemActivity.this,
								"limits"), 5);
						overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
					}
				}).show();
	}

	/**
	 * autoDismiss is off so that Manage can open CategoryManagerActivity while the dialog stays
	 * up. The adapter is built after show and kept in mCategoriesAdapter, so onActivityResult can
	 * refresh it when the manager returns.
	 */
	private void showCategoryDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.item_category_title)
				.customView(R.layout.dialog_categories, false).cancelable(true).positiveText(R.string.done)
				.negativeText(R.string.cancel).neutralText(R.string.manage).autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {

						// Done replaces the selection with the adapter's checked categories;
						// Cancel leaves mPickedCategories untouched.
						mPickedCategories = mCategoriesAdapter.getCheckedCategories();
						updateCategoriesSpinner();
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {

						dialog.dismiss();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {

						startActivityForResult(CategoryManagerActivity.create(getApplicationContext()),
								REQUEST_MANAGER_CATEGORIES);
						overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
					}
				});

		MaterialDialog dialog = builder.show();
		View view = dialog.getCustomView();
		ListView categoriesList = (ListView) view.findViewById(R.id.lv_categories);
		View emptyView = view.findViewById(R.id.tv_empty);
		// When there are no categories, tapping the empty view opens the category manager with the
		// same request code as Manage.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(CategoryManagerActivity.create(getApplicationContext()),
						REQUEST_MANAGER_CATEGORIES);
				overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
			}
		});
		categoriesList.setAdapter(mCategoriesAdapter = new CategoriesPickerAdapter(this,
				ItemsManager.getInstance(getApplicationContext()).getCategories(), mPickedCategories));
		categoriesList.setEmptyView(emptyView);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array or a denial shows the camera-required toast for both request
		// codes.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == Constants.REQ_CODE_CAMERA) {
				// camera permission for the barcode scanner
				startActivityForResult(BarCodePickerScannerActivity.createActivity(this), Constants.REQUEST_CODE_PICK_REFERENCE);
			} else if (requestCode == Constants.REQ_CODE_CAMERA_STORAGE) {
				// camera and storage permission for the image picker
				pickImage();
			}
		} else {
			Toast.makeText(this, R.string.required_camera, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void updateUiAccordingToInAppPurchases() {
		InAppPurchasesManager inAppPurchasesManager = getInAppPurchaseManager();
		mUnlock.setVisibility(
				inAppPurchasesManager.hasSku("categories") ? View.GONE : View.VISIBLE);
		mUnlockMax
				.setVisibility(inAppPurchasesManager.hasSku("limits") ? View.GONE : View.VISIBLE);
		mUnlockMin
				.setVisibility(inAppPurchasesManager.hasSku("limits") ? View.GONE : View.VISIBLE);
		mUnlockCategories.setVisibility(
				inAppPurchasesManager.hasSku("categories") ? View.GONE : View.VISIBLE);

		imagePickerLock.setVisibility(
				inAppPurchasesManager.hasSku("categories") ? View.GONE : View.VISIBLE);
		recurrenceLock.updateLock();
	}

	private void showRecurrenceDialog() {
		// The view is pre-filled with the current rule and action; only Done applies its values,
		// and Cancel keeps the previous ones.
		final RecurrenceViewGroup customView = new RecurrenceViewGroup(this, null);
		customView.setValues(mEventRecurrence, mEventAction);

		new MaterialDialog.Builder(this).title(R.string.recurrence_input_title).customView(customView, false)
				.cancelable(true).positiveText(R.string.done).negativeText(R.string.cancel).autoDismiss(true)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

						Timber.d("onRecurrenceSet " + customView.getRecurrenceRule() + ","
								+ customView.getRecurrenceAction());
						updateEventRecurrence(customView.getRecurrenceRule(), customView.getRecurrenceAction());

					}
				}).show();
	}

	/**
	 * An empty or null rule clears both fields, whatever action is passed. Otherwise the rule is
	 * parsed into a new EventRecurrence, and the label shows a readable form of the rule and
	 * action.
	 */
	private void updateEventRecurrence(String rRule, Action action) {
		Timber.d("updateEventRecurrence " + rRule + " action " + action);
		if (TextUtils.isEmpty(rRule)) {
			mEventRecurrence = null;
			mEventAction = null;
			tvRecurrenceValue.setText(R.string.recurrence_none);
		} else {
			mEventRecurrence = new EventRecurrence();
			mEventRecurrence.parse(rRule);
			mEventAction = action;
			tvRecurrenceValue.setText(Utils.toPrettyString(mEventRecurrence, action, this));
		}
	}

	private void updateImagePicker(final String imagePath) {
		// The tag is set first, so saveItem sees the path even while Picasso is still loading the
		// image. A null path restores the placeholder and grey background and hides the delete
		// button.
		imagePicker.setTag(imagePath);
		if (imagePath == null) {
			imagePickerDelete.setVisibility(View.GONE);
			imagePicker.setImageResource(R.drawable.ic_image_picker);
			imagePicker.setBackgroundColor(0xffcccccc);
		} else {
			imagePickerDelete.setVisibility(View.VISIBLE);
			imagePicker.setBackgroundColor(0xffefefef);
			Picasso.get().load(new File(imagePath)).into(imagePicker);
		}
	}

	@Override
	public Context getContext() {
		Timber.d("getContext");
		return this;
	}

}
