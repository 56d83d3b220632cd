package com.backendless.coderunner.commons.actionargs;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts (URLs) that an application's code may reach, added or deleted.
 */
public class ExternalHostsArgs implements IActionArgs {

    private List<String> urls = new ArrayList<>();

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public String toString() {
        return "ExternalHostsArgs{" + "urls=" + urls + '}';
    }
}
