/*
 * Builds one validation rule: a property name, a check turned into a callback that reads that
 * property from a builder by reflection, and a message used when the check fails. Each check
 * method stores its callback and message on this clause. It then returns the owning target for a
 * precondition made by when(); otherwise it registers a fresh target under the same key and
 * constraint, so further check calls chain onto the same rule list. Every callback returns false
 * on any exception, so a missing field fails every check. A null value fails every check except
 * isNull and isNotEqualTo.
 */
package com.global.sdk.builders.validations;

import com.global.sdk.entities.Constants;
import com.global.sdk.utilities.MyCallable;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ValidationClause {
    private final Validations _parent;
    private final ValidationTarget _target;
    private final String _propertyName;
    /**
     * Decides only where each check method returns: true keeps the chain on the current target, so
     * check() can follow when().
     */
    private final boolean _preCondition;
    /**
     * Set by the last check method called; calling a second check on the same clause replaces the
     * first.
     */
    private MyCallable _callback;
    private String _message;

    public ValidationClause(Validations parent, ValidationTarget target, String propertyName, boolean preCondition) {
        this._parent = parent;
        this._target = target;
        this._propertyName = propertyName;
        this._preCondition = preCondition;
    }

    public MyCallable getCallback() {
        return _callback;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Searches the class and then each superclass in turn, so a field declared in
     * TerminalTransactionBuilder is found from any subclass builder. Access checks are lifted so
     * protected and private fields can be read. Going past Object, whose superclass is null, ends
     * the search with NoSuchFieldException.
     */
    private Field getField(Class clazz, String name) throws NoSuchFieldException {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (Exception exc) {
            Class superclass = clazz.getSuperclass();

            if (superclass == null) {
                throw new NoSuchFieldException(exc.getMessage());
            }

            return getField(superclass, name);
        }
    }

    public ValidationTarget isNull() {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    return field.get(builder) == null;
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        // Messages drop the first character of the property name, so "_tokenValue" reads
        // "tokenValue should be null ...". An empty name makes substring throw here, at
        // registration time.
        _message = String.format("%s %s", _propertyName.substring(1), "should be null for this transaction type");

        if (_preCondition) {
            return _target;
        }

        // Starts a new target under the same key object and copies the constraint, so the caller's
        // next check(...) lands in the same rule list. The when() precondition is not copied, so
        // it guards only the clause on its own target.
        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isNotNull() {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    return field.get(builder) != null;
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s", _propertyName.substring(1), "cannot be empty for this transaction type");

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isEqualTo(final Object value) {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    // Uses value.equals, so types must match: Integer 1 does not equal Long 1, and
                    // BigDecimal 1.0 does not equal 1.00. A null expected value throws inside the
                    // try and yields false.
                    return value.equals(field.get(builder));
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s %s", _propertyName.substring(1), "was not the expected value", value);

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isNotEqualTo(final Object value) {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    // A null field value passes, since no non-null value equals null.
                    return !value.equals(field.get(builder));
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s %s", _propertyName.substring(1), "cannot be the value", value);

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isLessThanOrEqual(final Object value) {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    // Both sides go through toString into BigDecimal, so they compare by value and
                    // compareTo ignores scale: a field of 100.00 against a limit of 100 gives 0
                    // and passes. Non-numeric text or a null field throws, and the check fails.
                    BigDecimal num = new BigDecimal(value.toString());
                    BigDecimal fieldNum = new BigDecimal(field.get(builder).toString());

                    return !(fieldNum.compareTo(num) == 1);
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s %s", _propertyName.substring(1), "cannot be greater than", value);

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isGreaterThan(final Object value) {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    BigDecimal num = new BigDecimal(value.toString());
                    BigDecimal fieldNum = new BigDecimal(field.get(builder).toString());

                    // Passes only when the limit is strictly below the field: with a limit of 0, a
                    // field of 0.01 passes and a field of 0 fails.
                    return num.compareTo(fieldNum) == -1;
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s %s", _propertyName.substring(1), "cannot be less than or equal", value);

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isGreaterThanOrEqual(final Object value) {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    BigDecimal num = new BigDecimal(value.toString());
                    BigDecimal fieldNum = new BigDecimal(field.get(builder).toString());

                    // Equality counts: with a limit of 5, a field of 5 passes and a field of 4.99
                    // fails.
                    return num.compareTo(fieldNum) == -1 || num.compareTo(fieldNum) == 0;
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s %s", _propertyName.substring(1), "cannot be less than", value);

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isNumeric() {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    String text = field.get(builder).toString();

                    // matches() needs the whole text to be one or more digits, so "0012" passes
                    // while "", "12.5", "-1" and " 12" fail.
                    Pattern pattern = Pattern.compile("\\d+(\\d+)?");
                    Matcher matcher = pattern.matcher(text);
                    return matcher.matches();
                }
                catch (Exception exc) {
                    return false;
                }
            }
        };

        _message = String.format("%s %s", _propertyName.substring(1), "cannot be alphabet nor contains alphanumeric for this transaction type");

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }

    public ValidationTarget isValidParameter() {
        _callback = new MyCallable() {
            @Override
            public Boolean call(Object builder) throws Exception {
                try {
                    Field field = getField(builder.getClass(), _propertyName);
                    Object fieldValue = field.get(builder);
                    // A null field becomes the text "null", which is not a JSON object, so the
                    // parse throws and the check fails.
                    JSONObject parameter = new JSONObject(String.valueOf(fieldValue));

                    List<String> list = new ArrayList<String>();
                    Iterator<String> keysItr = parameter.keys();

                    while(keysItr.hasNext()) {
                        String key = keysItr.next();
                        list.add(key);
                    }
                    List<String> validParameterList = Arrays.asList(Constants.VALIDPARAMS);
                    // Only key names are checked, not values. An empty object "{}" has no keys and
                    // so passes.
                    return validParameterList.containsAll(list);
                }
                catch (Exception exc) {

                    System.out.print(String.valueOf(exc));
                    return false;
                }
            }
        };

        _message = String.format("%s %s", _propertyName.substring(1), "Invalid Parameter");

        if (_preCondition) {
            return _target;
        }

        return _parent.of(_target.getType()).with(_target.getConstraint());
    }
}
