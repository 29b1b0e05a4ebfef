package com.velmeren;

import com.velmeren.Helpers.Settings;

/**
 * The signed-in company and employee, kept in the app's settings. Signing in is not part of this
 * code: whatever sets these ids stands for it.
 */
public class UserSession {
    private static final String COMPANY_ID_KEY = "currentCompanyId";
    private static final String EMPLOYEE_ID_KEY = "currentEmployeeId";
    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public Integer getCurrentCompanyId() {
        return Settings.getInteger(COMPANY_ID_KEY);
    }

    public void setCurrentCompanyId(Integer companyId) {
        Settings.setInteger(COMPANY_ID_KEY, companyId);
    }

    public Integer getCurrentEmployeeId() {
        return Settings.getInteger(EMPLOYEE_ID_KEY);
    }

    public void setCurrentEmployeeId(Integer employeeId) {
        Settings.setInteger(EMPLOYEE_ID_KEY, employeeId);
    }
}
