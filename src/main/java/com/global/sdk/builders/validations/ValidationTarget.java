/*
 * Groups the parts of one rule under a validation key: an optional constraint flag set by with, an
 * optional precondition clause started by when, and the clause started by check that must pass.
 * Calling check or when again replaces the earlier clause of that kind. Validations skips any
 * target whose check clause was never set.
 */
package com.global.sdk.builders.validations;

import com.global.sdk.abstractions.IFlag;

public class ValidationTarget {
    private Validations.ValidationKey _type;
    private ValidationClause _preCondition;
    private ValidationClause _clause;
    private Validations _parent;
    private IFlag _constraint;

    public ValidationTarget(Validations parent, Validations.ValidationKey type) {
        this._parent = parent;
        this._type = type;
    }

    public Validations.ValidationKey getType() {
        return _type;
    }

    public ValidationClause getPreCondition() {
        return _preCondition;
    }

    public ValidationClause getClause() {
        return _clause;
    }

    public IFlag getConstraint() {
        return _constraint;
    }

    public ValidationTarget with(IFlag flag) {
        this._constraint = flag;
        return this;
    }

    public ValidationClause check(String propertyName) {
        _clause = new ValidationClause(_parent, this, propertyName, false);

        return _clause;
    }

    public ValidationClause when(String propertyName) {
        _preCondition = new ValidationClause(_parent, this, propertyName, true);

        return _preCondition;
    }
}
