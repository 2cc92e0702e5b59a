// Stand-in for S3-compatible storage (BucketService.listBuckets / createBucket through the AWS SDK v1,
// path-style): the npm package s3rver on localhost:<port>, keeping buckets in <directory>.
// Its one access key pair is S3RVER / S3RVER. s3rver answers "GET /<bucket>?acl" with NotImplemented;
// the SDK's doesBucketExistV2 asks exactly that, so for a bucket that s3rver has found (after its own
// authentication and NoSuchBucket checks) this answers with the owner's FULL_CONTROL ACL instead.
// Usage: node s3-standin.js [port=4568] [directory=a new temp folder]
const fs = require('fs');
const os = require('os');
const path = require('path');
const S3rver = require('s3rver');

const port = Number(process.argv[2] || 4568);
const directory = process.argv[3] || fs.mkdtempSync(path.join(os.tmpdir(), 's3-standin-'));
fs.mkdirSync(directory, { recursive: true });

const server = new S3rver({ address: 'localhost', port, directory, silent: true });

const owner = '<ID>123456789000</ID><DisplayName>S3rver</DisplayName>';
const acl =
  '<?xml version="1.0" encoding="UTF-8"?>\n' +
  '<AccessControlPolicy xmlns="http://s3.amazonaws.com/doc/2006-03-01/">' +
  `<Owner>${owner}</Owner><AccessControlList><Grant>` +
  '<Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="CanonicalUser">' +
  `${owner}</Grantee><Permission>FULL_CONTROL</Permission></Grant></AccessControlList></AccessControlPolicy>`;

// just before s3rver's router
server.middleware.splice(server.middleware.length - 1, 0, async (ctx, next) => {
  try {
    await next();
  } catch (err) {
    const bucketOnly = /^\/[^/]+\/?$/.test(ctx.path);
    if (err.code === 'NotImplemented' && ctx.method === 'GET' && 'acl' in ctx.query && bucketOnly) {
      ctx.status = 200;
      ctx.type = 'application/xml';
      ctx.body = acl;
    } else {
      throw err;
    }
  }
});

server.run().then(({ port: actual }) => {
  console.log(`S3 stand-in listening on http://localhost:${actual} (data in ${directory})`);
});
process.on('SIGTERM', () => server.close().then(() => process.exit(0)));
process.on('SIGINT', () => server.close().then(() => process.exit(0)));
