/*
 * Profile of the signed-in user holding names, employee details and several URL strings; Jackson
 * fills the public fields by name and ignores unknown properties.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentUser implements Serializable{

    public int UserId;
    public String FirstName;
    public String LastName;
    public String Email;
    public String EmployeeCode;
    public String EmployeeDepartment;
    public String EmployeeDepartmentCode;
    public String RulesGroup;
    public String UserInitials;
    public String UserFriendlyName;
    public boolean UserMustChangePwd;
    public String LinksUrl;
    public String DashboardTabsUrl;

    public String SharedTabGroupUrl;
}
