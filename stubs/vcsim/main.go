// Stand-in for a vCenter server, for the vCenter login check (ConnectionThread): the govmomi
// simulator from Debian's packages on 127.0.0.1, with one login, over HTTPS. It blanks the
// ServiceContent fields newer than API 6.0, which the Java SDK cannot parse, and writes its
// certificate to a file to import into a trust store.
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"io/ioutil"
	"log"
	"net/url"
	"os"
	"os/signal"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
)

func main() {
	port := flag.Int("port", 8989, "port to listen on, on 127.0.0.1")
	username := flag.String("username", "user", "login name")
	password := flag.String("password", "pass", "login password")
	certFile := flag.String("cert", "vcsim.pem", "file to write the server certificate to")
	flag.Parse()

	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	model.Service.Listen = &url.URL{Host: fmt.Sprintf("127.0.0.1:%d", *port), User: url.UserPassword(*username, *password)}
	model.Service.TLS = new(tls.Config)
	server := model.Service.NewServer()

	c := &simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance).Content
	c.VStorageObjectManager, c.HostSpecManager, c.CryptoManager = nil, nil, nil
	c.HealthUpdateManager, c.FailoverClusterConfigurator, c.FailoverClusterManager = nil, nil, nil
	c.TenantManager, c.SiteInfoManager, c.StorageQueryManager = nil, nil, nil

	pem, err := server.CertificateFile()
	if err != nil {
		log.Fatal(err)
	}
	data, err := ioutil.ReadFile(pem)
	if err == nil {
		err = ioutil.WriteFile(*certFile, data, 0644)
	}
	if err != nil {
		log.Fatal(err)
	}
	fmt.Println("vCenter stand-in listening on", server.URL.Host)

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt)
	<-stop
	server.Close()
	model.Remove()
}
