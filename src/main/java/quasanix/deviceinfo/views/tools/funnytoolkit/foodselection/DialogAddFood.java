/*
 * Collects a food name and a meal type and stores them as a new food entry. The radio group and
 * the text watcher keep currentType and foodName up to date, and the save button passes both to
 * AppPreferences.addFood. Only when that call returns true does the screen notify through
 * EventHelper, return RESULT_OK with the values as extras, and close.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.foodselection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.helpers.EventHelper;

public class DialogAddFood extends AppCompatActivity {
    private Context context;
    /**
     * Used when the radio group never reports a change, so a food saved without touching it is
     * stored as breakfast.
     */
    private String currentType = Constraints.TYPE_BREAKFAST;
    /**
     * Mirrors the text field after each edit. It stays empty if nothing is typed and is passed to
     * addFood unchanged.
     */
    private String foodName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be, so the activity shows
        // without a title bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_food);
        context = this;

        setupRadioGroup();
        setupEditText();
        setupButton();
    }

    private void setupRadioGroup() {
        RadioGroup radioGroup = findViewById(R.id.food_radio_group);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_breakfast:
                    currentType = Constraints.TYPE_BREAKFAST;
                    break;
                case R.id.radio_lunch:
                    currentType = Constraints.TYPE_LUNCH;
                    break;
                case R.id.radio_dinner:
                    currentType = Constraints.TYPE_DINNER;
                    break;
            }
        });
    }

    private void setupEditText() {
        EditText editText = findViewById(R.id.food_name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                foodName = s.toString();
            }
        });
    }

    private void setupButton() {
        Button button = findViewById(R.id.save);
        button.setOnClickListener(v -> {
            // When addFood returns false the screen stays open with no message, so the user can
            // change the input and press again.
            if (AppPreferences.addFood(context, foodName, currentType)) {
                Toast.makeText(context, "Save successful", Toast.LENGTH_SHORT).show();
                EventHelper.sendFoodSelectionActivityEvent(Actions.UPDATE_FOOD_SUCCESS);

                Intent intent = new Intent();
                intent.putExtra("foodName", foodName);
                intent.putExtra("type", currentType);
                // RESULT_OK makes ActivityFoodDetails rebuild its list; the extras carry the saved
                // name and type.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
