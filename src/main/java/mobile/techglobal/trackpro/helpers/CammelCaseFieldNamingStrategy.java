package mobile.techglobal.trackpro.helpers;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * The JSON name of a field is its name with the first letter lower-cased: IsSuccess reads
 * isSuccess.
 */
public class CammelCaseFieldNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field field) {
        String name = field.getName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
