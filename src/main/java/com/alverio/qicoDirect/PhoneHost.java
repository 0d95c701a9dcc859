/*
 * Builds one CentralHost from the service, application, repositories, notification, clipboard,
 * power, executor and handler dependencies and exposes it as an IHost. The host is created once in
 * the constructor and held in a final field, so every getHost call on an instance returns that
 * same object.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.os.Handler;

import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.utility.ClipBoardDataStorage;
import com.alverio.qicoDirect.utility.PowerStatus;

import java.util.concurrent.ExecutorService;

class PhoneHost {

    private final IHost centralHost;


    PhoneHost(final BackupFileService service,
              final Application application,
              final BoxRepository boxRepository,
              final MediaShareItemRepository mediaShareItemRepository,
              final ServiceConnector serviceConnector,
              final IUserNotification userNotification,
              final ClipBoardDataStorage clipBoardDataStorage,
              final PowerStatus powerStatus,
              final ExecutorService executorService,
              final Handler handler) {
        super();

        centralHost = new CentralHost(service,
                application,
                boxRepository,
                mediaShareItemRepository,
                serviceConnector,
                userNotification,
                clipBoardDataStorage,
                powerStatus,
                executorService,
                handler
        );
    }

    /**
     * Returns the host built in the constructor, which is never null because the constructor
     * either assigns it or throws.
     */
    IHost getHost(){
        return centralHost;
    }
}
