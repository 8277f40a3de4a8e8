/*
 * Builds a greenDAO session over one SQLite database holding a single DAO for MyApp rows. The
 * constructor gives that DAO a config with its own identity scope and registers it, and clear()
 * empties that scope.
 */
package tw.com.ralvivan.imove.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig myAppDaoConfig;

    private final MyAppDao myAppDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session's identity scope is not shared with other sessions built from the
        // same config map.
        myAppDaoConfig = daoConfigMap.get(MyAppDao.class).clone();
        myAppDaoConfig.initIdentityScope(type);

        myAppDao = new MyAppDao(myAppDaoConfig, this);

        registerDao(MyApp.class, myAppDao);
    }
    
    public void clear() {
        myAppDaoConfig.getIdentityScope().clear();
    }

    public MyAppDao getMyAppDao() {
        return myAppDao;
    }

}
