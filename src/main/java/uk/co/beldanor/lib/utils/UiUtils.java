package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

/**
 * Helpers for views found by id under a root view, plus form field validation.
 */
public class UiUtils {

    /**
     * A form field holds no valid value. Its EditText already shows the error.
     */
    public static class ValidationException extends Exception {

        public ValidationException(String message) {
            super(message);
        }
    }

    public static void setText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void setText(View root, int id, int stringId) {
        ((TextView) root.findViewById(id)).setText(stringId);
    }

    public static void setTextColor(View root, int id, int color) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    public static void setViewEnabled(View root, int id, boolean enabled) {
        root.findViewById(id).setEnabled(enabled);
    }

    /**
     * The date and time of millis in the device's date and time formats.
     */
    public static String convertDate(long millis, Context context) {
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The drawable, mutated so the tint does not change other users of it, tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, Resources resources, int drawableId, int colorId) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)).mutate();
        DrawableCompat.setTint(drawable, ResourcesCompat.getColor(resources, colorId, null));
        return drawable;
    }

    /**
     * The trimmed text of the EditText; an empty one gets the error.
     */
    public static String getValidName(View root, int id, String error, boolean focusOnError)
            throws ValidationException {
        EditText editText = (EditText) root.findViewById(id);
        String name = editText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            fail(editText, error, focusOnError);
        }
        return name;
    }

    /**
     * The trimmed email of the EditText. An empty field gives "" unless isRequired; a non-empty
     * value that is not an email address gets the error.
     */
    public static String getValidEmail(View root, int id, String error, boolean isRequired, boolean focusOnError)
            throws ValidationException {
        EditText editText = (EditText) root.findViewById(id);
        String email = editText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            if (isRequired) {
                fail(editText, error, focusOnError);
            }
            return "";
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            fail(editText, error, focusOnError);
        }
        return email;
    }

    private static void fail(EditText editText, String error, boolean focusOnError) throws ValidationException {
        editText.setError(error);
        if (focusOnError) {
            editText.requestFocus();
        }
        throw new ValidationException(error);
    }
}
