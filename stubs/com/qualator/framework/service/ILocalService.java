// Stand-in for the plug-in framework's marker type of services that live in this process.
package com.qualator.framework.service;

public interface ILocalService {
}
