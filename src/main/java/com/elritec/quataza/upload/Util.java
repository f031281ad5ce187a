package com.elritec.quataza.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.quataza.app.utils.AssetsPropertyReader;

import java.util.Properties;

/**
 * Helpers shared by the upload engine, the network service and the upload model.
 */
public class Util {

    private static CognitoCachingCredentialsProvider sCredProvider;

    /**
     * The provider is made once and then reused. Its Cognito and STS clients are built here, so
     * their endpoints can come from the app's server settings (keys cognito_endpoint and
     * sts_endpoint of server.properties in the assets); a key left out keeps the SDK's default.
     */
    public static synchronized CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (sCredProvider == null) {
            Properties settings = new AssetsPropertyReader(context).getPropertiesForFile("server.properties");
            ClientConfiguration configuration = new ClientConfiguration();

            AmazonCognitoIdentityClient cognitoClient =
                    new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), configuration);
            cognitoClient.setRegion(com.amazonaws.regions.Region.getRegion(Constants.COGNITO_REGIONS));
            String cognitoEndpoint = settings.getProperty("cognito_endpoint");
            if (cognitoEndpoint != null) {
                cognitoClient.setEndpoint(cognitoEndpoint);
            }

            AWSSecurityTokenServiceClient stsClient =
                    new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), configuration);
            String stsEndpoint = settings.getProperty("sts_endpoint");
            if (stsEndpoint != null) {
                stsClient.setEndpoint(stsEndpoint);
            }

            sCredProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                    Constants.AWS_ACCOUNT_ID, Constants.COGNITO_POOL_ID,
                    Constants.COGNITO_ROLE_UNAUTH, Constants.COGNITO_ROLE_AUTH,
                    cognitoClient, stsClient);
        }
        return sCredProvider;
    }

    /**
     * The last path segment, e.g. "/a/b/clip" gives "clip"; a plain name comes back unchanged.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
