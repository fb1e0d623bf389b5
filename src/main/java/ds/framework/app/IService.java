package ds.framework.app;

import android.app.Service;

/**
 * Base of the framework's services.
 */
public abstract class IService extends Service {
}
