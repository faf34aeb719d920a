package pl.prinelio.rakbookapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest
{
    @Test
    public void launcherWithNoTokenOpensLogin() throws Exception
    {
        Intent launcher = PrinelioApp.context.getPackageManager()
                .getLaunchIntentForPackage(PrinelioApp.context.getPackageName());
        MainActivity main = launch(launcher);
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }
}
