package com.peldatia.locker;

interface IRemoteMainService {
    void updateStatus(boolean enable);
    void setAuthorized(boolean authorized);
    void setLockerRunning(boolean lockerRunning);
}
