/*
 * Stores validation rules keyed by a flag type and value, and runs them against a builder. of(...)
 * adds a new target to a key's list. validate walks every key, finds the builder's current flag of
 * that key's type, and runs each target when the key's set holds that flag. Within a target, a
 * constraint that does not match or a false precondition skips it. A false check throws
 * BuilderException with the clause message, so validate stops at the first failing rule.
 */
package com.global.sdk.builders.validations;

import com.global.sdk.abstractions.IFlag;
import com.global.sdk.builders.TerminalBaseBuilder;
import com.global.sdk.builders.TerminalTransactionBuilder;
import com.global.sdk.entities.enums.CommandType;
import com.global.sdk.utilities.exceptions.BuilderException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Validations {
    /**
     * ValidationKey defines no equals or hashCode, so keys match by identity. Each of(flag) call
     * opens its own list, and targets share a list only when the same key object is passed back to
     * of(key), as ValidationClause does when chaining.
     */
    private HashMap<ValidationKey, ArrayList<ValidationTarget>> _rules;

    public Validations() {
        _rules = new HashMap<ValidationKey, ArrayList<ValidationTarget>>();
    }

    public <T extends IFlag> ValidationTarget of(Set<T> flags) {
        // The first element supplies only the flag class; the bits come from all elements. An
        // empty set throws NoSuchElementException here.
        T flag = flags.iterator().next();
        return of(new ValidationKey(flag.getClass(), getSetValue(flags)));
    }

    public ValidationTarget of(IFlag flag) {
        return of(new ValidationKey(flag.getClass(), flag.getLongValue()));
    }

    public ValidationTarget of(ValidationKey key) {
        if (!_rules.containsKey(key)) {
            _rules.put(key, new ArrayList<ValidationTarget>());
        }

        ValidationTarget target = new ValidationTarget(this, key);
        _rules.get(key).add(target);

        return target;
    }

    public <T> void validate(TerminalBaseBuilder<T> builder) throws BuilderException {
        // HashMap order is unspecified, so when several rules would fail, the message that gets
        // thrown can vary.
        for (ValidationKey key : _rules.keySet()) {
            IFlag value = getPropertyValue(builder, key);

            // When the builder has no non-null field of the key's type, a transaction builder
            // falls back to its command type. A builder of any other kind goes on with a null
            // value.
            if (value == null && builder instanceof TerminalTransactionBuilder) {
                value = getPropertyValue(((TerminalTransactionBuilder) builder).getCommandType(), key);
                if (value == null) continue;
            }

            // Targets run only when the flag class's getSet, given the key's stored value, returns
            // a set containing the current flag.
            if (key.getSet().contains(value)) {
                for (ValidationTarget target : _rules.get(key)) {
                    if (target.getClause() == null)
                        continue;

                    if (target.getConstraint() != null) {
                        ValidationKey constraintKey = new ValidationKey(target.getConstraint().getClass(), target.getConstraint().getLongValue());
                        IFlag constraintValue = getPropertyValue(builder, constraintKey);

                        if (!target.getConstraint().equals(constraintValue)) {
                            continue;
                        }
                    }

                    if (target.getPreCondition() != null) {
                        ValidationClause preCondition = target.getPreCondition();

                        try {
                            if (!preCondition.getCallback().call(builder))
                                continue;
                        }
                        catch (Exception exc) {
                            throw new BuilderException(exc.getMessage());
                        }
                    }

                    try {
                        ValidationClause clause = target.getClause();

                        if (!clause.getCallback().call(builder)) {
                            throw new BuilderException(clause.getMessage());
                        }
                    }
                    catch (Exception exc) {
                        // Also catches the BuilderException thrown just above and rethrows a new
                        // one with the same message. Both a failing check and a callback exception
                        // reach the caller as BuilderException.
                        throw new BuilderException(exc.getMessage());
                    }
                }
            }
        }
    }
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



    private IFlag getPropertyValue(Object builder, ValidationKey key) {
        if (builder == null)
            return null;

        try {
            // Only fields declared on the object's own class are scanned for the key's type. The
            // matched field is then read through getField, which does search superclasses.
            Field[] fields = builder.getClass().getDeclaredFields();

            for (Field field : fields) {

                if (key.getType().equals(field.getType()))
                {
                    // A command type is its own flag: its constant of that name is the builder itself.
                    Field dataField = getField(builder.getClass(),
                            builder instanceof CommandType ? ((CommandType)builder).name() : field.getName());
                    return (IFlag) dataField.get(builder);

                }
            }
        }
        catch (Exception ignored) { }

        return null;
    }

    private <T extends IFlag> long getSetValue(Set<T> flags) {
        long setValue = 0;

        for (T value : flags) {
            // Bits of all flags are ORed together: flags with values 1 and 4 give 5.
            setValue |= value.getLongValue();
        }

        return setValue;
    }



    class ValidationKey {
        private Class<?> _type;
        private long _value;

        ValidationKey(Class type, long value) {
            _type = type;
            _value = value;
        }

        public Class getType() {
            return _type;
        }

        public long getValue() {
            return _value;
        }

        public Set<?> getSet() {
            try {
                Method getSet = _type.getMethod("getSet", long.class);
                // Passing the class as the target works only for a static getSet, since invoke
                // ignores the target there. Any failure returns null.
                return (Set) getSet.invoke(_type, _value);
            }
            catch (Exception ignored) {
            }

            return null;
        }
    }
}
