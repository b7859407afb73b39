/*
 * Holds a resource group's name and integer version, set through the two-argument constructor or
 * through setters after the empty one.
 */
package com.ralvatec.werewolf;

public class ResourceGroupInfo {
    private String groupName;
    private int groupVersion;

    public ResourceGroupInfo(String groupName, int groupVersion){
        this.groupName = groupName;
        this.groupVersion = groupVersion;
    }
    public ResourceGroupInfo(){
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    public String getGroupName() {
        return groupName;
    }
    public void setGroupVersion(int groupVersion) {
        this.groupVersion = groupVersion;
    }
    public int getGroupVersion() {
        return groupVersion;
    }
}
