/*
 * Base view for one dynamic form field, plus a factory that builds the matching subclass from a
 * row of field data. create reads the numeric formfieldtypeid, looks up a class name in the sparse
 * table and builds that class by reflection with its public (Fragment, DataRow, Bundle)
 * constructor, so every registered class must declare exactly that constructor. Subclasses supply
 * validation, JSON output and error colouring, while the change, reset and next-page hooks have
 * neutral defaults.
 */
package com.melvovio.app.utils.formfields;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.melvovio.app.utils.DataRow;

public abstract class FormField extends FrameLayout {

	// Maps form field type ids to the class names that are loaded by reflection
	private static final SparseArray<String> fieldClassNames = new SparseArray<String>()
	{{
		append(1, "com.melvovio.app.utils.formbuilder.TextInputField");
		append(2, "com.melvovio.app.utils.formbuilder.PasswordField");
		append(3, "com.melvovio.app.utils.formbuilder.RadioButtonField");
		append(4, "com.melvovio.app.utils.formbuilder.CheckboxField");
		append(5, "com.melvovio.app.utils.formbuilder.TextInputMultiField");
		append(6, "com.melvovio.app.utils.formbuilder.DropdownInputField");
		append(7, "com.melvovio.app.utils.formbuilder.TelephoneField");
		append(8, "com.melvovio.app.utils.formbuilder.EmailField");
		append(9, "com.melvovio.app.utils.formbuilder.DatepickerInputField");
		append(10, "com.melvovio.app.utils.formbuilder.LabelField");
		append(12, "com.melvovio.app.utils.formbuilder.TimepickerInputField");
		append(13, "com.melvovio.app.utils.formbuilder.NumberInputField");
		append(15, "com.melvovio.app.utils.formfields.PictureField");
		append(16, "com.melvovio.app.utils.formbuilder.HiddenField");
        append(17, "com.melvovio.app.utils.formbuilder.DatasourceField");
        append(20, "com.melvovio.app.utils.formbuilder.ImageField");
	}};
	
	protected int errorColor;
	
	public static FormField create(Fragment fragment, DataRow fieldData, Bundle data){
		FormField field = null;
		// A missing type id falls back to -1, which has no entry, so create returns null; a
		// non-numeric id throws NumberFormatException out of create, because it is parsed before
		// the try.
		int fieldTypeId = Integer.parseInt(fieldData.getStringOrDefault("formfieldtypeid", "-1"));
		String className = fieldClassNames.get(fieldTypeId);
		
		if (className != null){
			ClassLoader loader = fragment.getClass().getClassLoader();
			try {
				field = (FormField)loader.loadClass(className)
						.getConstructor(Fragment.class, DataRow.class, Bundle.class)
						.newInstance(fragment, fieldData, data);
			} catch (Exception ex){
				// Any reflection failure (class not found, no matching constructor, constructor
				// throwing) is only logged, so callers must cope with a null field.
				ex.printStackTrace();
			}
		}
		
		return field;
	}
	
	public abstract boolean isValid();
	
	public abstract String getJSONString();
	
	public abstract void updateErrorColor();
	
	public boolean isChanged(){
		return false;
	}
	
	public void reset() {}
	
	public String getNextPageId() {
		return "0";
	}
	
	protected FormField(Context context){
		super(context);
	}
}
