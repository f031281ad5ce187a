/*
 * Static settings for Amazon Cognito credentials and the S3 upload: an identity pool id, the
 * upload bucket name, an account id, role ARNs for unauthenticated and authenticated identities,
 * and the region.
 */
package com.elritec.quataza.upload;

import com.amazonaws.regions.Regions;

public class Constants {

    public static final String COGNITO_POOL_ID = "us-east-1:YOUR_COGNITO_POOL_ID";

    public static final String BUCKET_NAME = "androidincoming";
    public static final String AWS_ACCOUNT_ID = "YOUR_AWS_ACCOUNT_ID";
    public static final String COGNITO_ROLE_UNAUTH = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_COGNITO_UNAUTH_ROLE";
    public static final String COGNITO_ROLE_AUTH = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_COGNITO_AUTH_ROLE";

    public static final Regions COGNITO_REGIONS = Regions.US_EAST_1;
}
